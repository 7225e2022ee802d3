/*
 * Declares the correction contracts: a blocking base whose Type enum has only MLEC, a suspending
 * multi-language interface, and a serializable response over the same-package
 * SentenceWithCorrections.
 */
package ai.grazie.gec

import ai.grazie.gec.blocking.BlockingCorrectionService
import ai.grazie.nlp.langs.Language
import kotlinx.serialization.Serializable

public abstract class CorrectionService : BlockingCorrectionService() {
    public enum class Type { MLEC }
}

public interface SuspendableMultiLangCorrectionService {
    public suspend fun correct(language: Language, sentences: List<String>): List<ai.grazie.gec.model.SentenceWithCorrections>
}

@Serializable
public data class CorrectionServiceResponse(public val corrections: List<SentenceWithCorrections>)
