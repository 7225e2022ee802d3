/*
 * Pairs a sentence's text with an insertion-ordered, duplicate-free set of corrections, each
 * holding error and underline ranges, a message, replacement strings and a service type.
 */
package ai.grazie.gec

import ai.grazie.text.TextRange
import kotlinx.serialization.Serializable

@Serializable
public data class SentenceWithCorrections(
  public val text: String,
  public val corrections: LinkedHashSet<Correction>,
) {
  @Serializable
  public data class Correction(
    public val errorRange: TextRange,
    public val underlineRange: TextRange,
    public val message: String,
    public val replacements: LinkedHashSet<String>,
    public val service: CorrectionService.Type,
  ) {
    /**
     * Uses one IntRange for both ranges, so the underline matches the error span.
     */
    public constructor(
      range: IntRange,
      message: String,
      replacements: LinkedHashSet<String>,
      service: CorrectionService.Type,
    ): this(TextRange(range), TextRange(range), message, replacements, service)
  }
}
