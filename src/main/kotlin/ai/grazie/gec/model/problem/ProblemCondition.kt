/*
 * Defines a serializable problem condition that adds no members to what it inherits from
 * Attributes.
 */
package ai.grazie.gec.model.problem

import ai.grazie.utils.attributes.Attributes
import kotlinx.serialization.Serializable

@Serializable
@Suppress("unused")
class ProblemCondition : Attributes()
