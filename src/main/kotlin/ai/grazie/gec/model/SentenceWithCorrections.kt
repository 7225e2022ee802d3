/*
 * Serializable model of a sentence and its corrections. The SerialName annotations map
 * explanation, suggestions and type to the JSON keys message, replacements and service. Correction
 * overrides equals and hashCode because a data class compares array fields by identity. With
 * contentEquals, two corrections whose suggestion arrays are built separately but hold the same
 * strings are equal, and the tests' list comparisons rely on that.
 */
package ai.grazie.gec.model

import ai.grazie.gec.CorrectionService
import ai.grazie.text.TextRange
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

public typealias CorrectionServiceType = CorrectionService.Type

/**
 * Reads and writes the same JSON as [ai.grazie.gec.SentenceWithCorrections].
 */
@Serializable
public data class SentenceWithCorrections(
    public val text: String,
    public val corrections: Array<Correction>,
) {
    @Serializable
    public data class Correction(
        public val errorRange: TextRange,
        public val underlineRange: TextRange,
        @SerialName("message") public val explanation: String,
        @SerialName("replacements") public val suggestions: Array<String>,
        @SerialName("service") public val type: CorrectionServiceType,
    ) {
        override fun equals(other: Any?): Boolean =
            other is Correction && errorRange == other.errorRange && underlineRange == other.underlineRange &&
                explanation == other.explanation && suggestions.contentEquals(other.suggestions) && type == other.type

        /**
         * Hashes the suggestions by content to agree with equals; hashing a List of the fields
         * combines them in declaration order.
         */
        override fun hashCode(): Int =
            listOf(errorRange, underlineRange, explanation, suggestions.contentHashCode(), type).hashCode()
    }
}

@Serializable
public data class CorrectionServiceResponse(public val corrections: List<SentenceWithCorrections>)
