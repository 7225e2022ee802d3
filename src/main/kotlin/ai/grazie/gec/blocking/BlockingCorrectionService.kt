/*
 * Base for services that correct a batch of sentences passed as an array.
 */
package ai.grazie.gec.blocking

import ai.grazie.gec.model.SentenceWithCorrections

public abstract class BlockingCorrectionService {
    public abstract fun correct(sentences: Array<String>): Array<SentenceWithCorrections>
}
