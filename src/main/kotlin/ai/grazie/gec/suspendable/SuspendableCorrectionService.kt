/*
 * Declares the two suspending contracts: one turns a list of sentences into sentences with
 * corrections, the other takes a language and returns sentences with problems.
 */
package ai.grazie.gec.suspendable

import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.gec.model.problem.SentenceWithProblems
import ai.grazie.nlp.langs.Language

public interface SuspendableCorrectionService {
    public suspend fun correct(sentences: List<String>): List<SentenceWithCorrections>
}

public interface SuspendableMultiProblemService {
    public suspend fun correct(language: Language, sentences: List<String>): List<SentenceWithProblems>
}
