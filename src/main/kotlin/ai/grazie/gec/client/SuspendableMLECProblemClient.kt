/*
 * Routes text-correction requests to a per-language remote service and turns its replies into
 * problem lists. The outer client builds one cloud client per configured language URL at
 * construction. Its correct method picks the client for the requested language, or returns empty
 * results if there is none. Each inner client sends all sentences in one request and pairs the
 * returned corrections with the sentences by position. It then turns each correction into a
 * Problem with a kind ID, category, highlight and one replacement fix.
 */
package ai.grazie.gec.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.gec.api.CorrectionAPI
import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.gec.model.problem.Problem
import ai.grazie.gec.model.problem.ProblemCategory
import ai.grazie.gec.model.problem.ProblemFix
import ai.grazie.gec.model.problem.ProblemHighlighting
import ai.grazie.gec.model.problem.ProblemKindID
import ai.grazie.gec.model.problem.SentenceWithProblems
import ai.grazie.gec.suspendable.SuspendableMultiProblemService
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.nlp.langs.Language
import ai.grazie.utils.json.JSON

public class SuspendableMLECProblemClient(
    serverUrls: Map<Language, String>,
    public val httpClient: SuspendableHTTPClient,
    private val mergeCorrectionRadius: Int? = null
) : SuspendableMultiProblemService {
    /**
     * Built once at construction, so languages missing from serverUrls never get a client; all
     * clients share the same httpClient and merge radius.
     */
    private val services = serverUrls.mapValues { (_, url) ->
        SpecificLanguageClient(url, AuthType.Service, httpClient, mergeCorrectionRadius)
    }

    override suspend fun correct(language: Language, sentences: List<String>): List<SentenceWithProblems> {
        // An unsupported language is not an error: the caller gets an empty entry per sentence.
        return services[language]?.correct(language, sentences) ?: SentenceWithProblems.empty(sentences.toTypedArray(), language).toList()
    }

    private class SpecificLanguageClient(
        serverUrl: String,
        authType: AuthType,
        httpClient: SuspendableHTTPClient,
        private val mergeCorrectionRadius: Int?
    ) : SuspendableCloudClient(
        serverUrl = serverUrl,
        authType = authType,
        httpClient = httpClient,
        json = JSON.Default,
        supportedAuthVersions = arrayOf(AuthVersion.V3),
    ), SuspendableMultiProblemService {
        override suspend fun correct(language: Language, sentences: List<String>): List<SentenceWithProblems> {
            // Empty input is answered locally, so no request is sent.
            if (sentences.isEmpty()) return SentenceWithProblems.empty(sentences.toTypedArray(), language).toList()
            val response: CorrectionAPI.Correct.Response = this.sendAndGet(CorrectionAPI.Correct, CorrectionAPI.Correct.Request(sentences, mergeCorrectionRadius), RequestOptions())
            // zip stops at the shorter list, so if the response holds fewer correction lists than
            // sentences, the trailing sentences are left out of the result.
            return response.corrections.zip(sentences) { typos, sentence ->
                SentenceWithProblems(sentence, language, typos.map { typo ->
                    // The first dot-separated segment of the error code is dropped
                    val errorCode = typo.errorCode?.split(".")?.drop(1)?.joinToString(".")
                    // A null error code falls back to the kind name "unknown".
                    val id = ProblemKindID.of(CorrectionServiceType.MLEC, language, errorCode ?: "unknown")

                    val information = Problem.KindInfo(
                        id,
                        categorize(id),
                        CorrectionServiceType.MLEC,
                        typo.message
                    )

                    // Identical problems for one sentence are later merged by distinct, which
                    // relies on Problem equality.
                    Problem(
                        information,
                        typo.message,
                        ProblemHighlighting(typo.underlineRange),
                        arrayOf(ProblemFix(ProblemFix.Part.Change(typo.errorRange, typo.replacement)))
                    )
                }.distinct().toTypedArray())
            }
        }

        /**
         * Takes the ID's local part up to its first dot, so "grammar.verb" maps to GRAMMAR; any
         * other prefix, including "unknown", maps to OTHER.
         */
        private fun categorize(id: ProblemKindID): ProblemCategory =
            when (id.local.takeWhile { it != '.' }) {
                "spelling" -> ProblemCategory.SPELLING
                "style" -> ProblemCategory.STYLE
                "grammar" -> ProblemCategory.GRAMMAR
                "punctuation" -> ProblemCategory.PUNCTUATION
                else -> ProblemCategory.OTHER
            }
    }
}
