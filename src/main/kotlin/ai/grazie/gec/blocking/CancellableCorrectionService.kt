/*
 * Adds a correction entry point that takes a LocalExecutionContext; the plain sentence-array
 * overload forwards to it with an empty context.
 */
package ai.grazie.gec.blocking

import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.model.local.LocalExecutionContext

public abstract class CancellableCorrectionService : BlockingCorrectionService() {
    /**
     * Subclasses implement only this overload, and it also receives calls made through the
     * inherited one.
     */
    public abstract fun correct(sentences: Array<out String>, context: LocalExecutionContext): Array<SentenceWithCorrections>
    override fun correct(sentences: Array<String>): Array<SentenceWithCorrections> = correct(sentences, LocalExecutionContext.empty)
}
