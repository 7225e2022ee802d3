/*
 * Models what a checker reports. Each Problem carries kind info, a message, a highlighted range
 * and its fixes. The kind info holds an ID (service, language and a local name) and a category.
 * SentenceWithProblems groups problems under a sentence and its language. A fix is a sealed Part
 * whose only form here is Change, which replaces a range with text. Problem compares its fixes
 * array by content.
 */
package ai.grazie.gec.model.problem

import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.nlp.langs.Language
import ai.grazie.text.TextRange

public enum class ProblemCategory { SPELLING, STYLE, GRAMMAR, PUNCTUATION, OTHER }

/** Names a kind of problem: [local] within the [service]'s checks of the [language]. */
public data class ProblemKindID(
    public val service: CorrectionServiceType,
    public val language: Language,
    public val local: String,
) {
    public companion object {
        /**
         * Only calls the constructor, so of(MLEC, ENGLISH, "grammar.agreement") equals an ID built
         * directly, since the data class compares all three fields.
         */
        public fun of(service: CorrectionServiceType, language: Language, local: String): ProblemKindID =
            ProblemKindID(service, language, local)
    }
}

public data class ProblemHighlighting(public val range: TextRange)

public data class ProblemFix(public val part: Part) {
    /**
     * Any new subclass must be handled in every exhaustive when over Part, such as the one in the
     * example's showProblems, or that code stops compiling.
     */
    public sealed class Part {
        /** Replaces the text of [range] with [text]. */
        public data class Change(public val range: TextRange, public val text: String) : Part()
    }
}

public data class Problem(
    public val info: KindInfo,
    public val message: String,
    public val highlighting: ProblemHighlighting,
    public val fixes: Array<ProblemFix>,
) {
    public data class KindInfo(
        public val id: ProblemKindID,
        public val category: ProblemCategory,
        public val service: CorrectionServiceType,
        public val message: String,
    )

    /**
     * fixes is an array, so it is compared with contentEquals; info, message and highlighting use
     * their data-class equality, and hashCode below follows the same fields.
     */
    override fun equals(other: Any?): Boolean =
        other is Problem && info == other.info && message == other.message &&
            highlighting == other.highlighting && fixes.contentEquals(other.fixes)

    override fun hashCode(): Int = listOf(info, message, highlighting, fixes.contentHashCode()).hashCode()
}

public data class SentenceWithProblems(
    public val text: String,
    public val language: Language,
    public val problems: Array<Problem>,
) {
    /**
     * Array(sentences.size) keeps each sentence at its own index; two sentences give two entries
     * with empty problem arrays, and an empty input gives an empty array.
     */
    public companion object {
        /** One entry with no problems for each sentence. */
        public fun empty(sentences: Array<String>, language: Language): Array<SentenceWithProblems> =
            Array(sentences.size) { SentenceWithProblems(sentences[it], language, emptyArray()) }
    }
}
