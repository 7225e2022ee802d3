/*
 * Defines the JSON request and response shapes for the "correct" endpoint: a request sends texts
 * and an optional merge radius, and the response returns nested lists of typos whose ranges arrive
 * as integer lists.
 */
package ai.grazie.gec.api

import ai.grazie.model.cloud.API
import ai.grazie.text.TextRange
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("PropertyName")
class CorrectionAPI {
    /**
     * Endpoint that returns typos for the given texts
     */
    object Correct : API {
        override val path get() = "correct"

        /**
         * The radius is serialized as "correction_merge_radius" and is null when omitted.
         */
        @Serializable
        data class Request(val texts: List<String>, @SerialName("correction_merge_radius") val radius: Int? = null)

        @Serializable
        data class Response(val corrections: List<List<Typo>>) {
            @Serializable
            data class Typo(
                // [start, end]
                @SerialName("errorRange") private val myErrorRange: List<Int>,
                // [start, end]
                @SerialName("underlineRange") private val myUnderlineRange: List<Int>,
                val message: String,
                val replacement: String,
                val errorCode: String? = null
            ) {
                /**
                 * Rebuilt from the first two elements on each access, so [3, 7] gives TextRange(3,
                 * 7); a list shorter than two throws IndexOutOfBoundsException.
                 */
                val errorRange: TextRange get() = TextRange(myErrorRange[0], myErrorRange[1])
                val underlineRange: TextRange get() = TextRange(myUnderlineRange[0], myUnderlineRange[1])
            }
        }
    }
}
