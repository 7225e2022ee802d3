package ai.grazie.text

import kotlinx.serialization.Serializable

/**
 * A span of text from [start] to [end], end exclusive.
 */
@Serializable
data class TextRange(val start: Int, val end: Int) {
    /** The last index of [range] is inclusive, so it ends this range one later. */
    constructor(range: IntRange) : this(range.first, range.last + 1)
}
