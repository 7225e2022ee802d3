/*
 * Sends a batch of sentences to the cloud correction endpoint in one request and turns the
 * per-sentence typo lists it returns into corrections tagged as MLEC, authenticating as a service
 * with default JSON settings.
 */
package ai.grazie.gec.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.gec.api.CorrectionAPI
import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.gec.suspendable.SuspendableCorrectionService
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.utils.json.JSON

/**
 * GEC client that sends sentences to the cloud MLEC correction service
 * and converts the returned typos into MLEC corrections.
 */
class SuspendableMLECCorrectionClient (
    serverUrl: String,
    httpClient: SuspendableHTTPClient,
    private val mergeCorrectionRadius: Int? = null
) : SuspendableCloudClient(serverUrl, AuthType.Service, httpClient, JSON.Default, AuthVersion.V3), SuspendableCorrectionService {
    override suspend fun correct(sentences: List<String>): List<SentenceWithCorrections> {
        // An empty batch returns at once, so no request reaches the server.
        if (sentences.isEmpty()) return emptyList()

        // All sentences travel in one request together with the optional merge radius, forwarded
        // unchanged even when null.
        val response: CorrectionAPI.Correct.Response = sendAndGet(
            CorrectionAPI.Correct,
            CorrectionAPI.Correct.Request(sentences, mergeCorrectionRadius)
        )

        // Response entries pair with sentences by index, and zip stops at the shorter list, so
        // sentences beyond the returned entries get no result. Each typo becomes one correction
        // whose only suggestion is its single replacement.
        return response.corrections.zip(sentences) { typos, sentence ->
            SentenceWithCorrections(
                sentence,
                typos.map { typo ->
                    SentenceWithCorrections.Correction(
                        typo.errorRange,
                        typo.underlineRange,
                        typo.message,
                        arrayOf(typo.replacement),
                        CorrectionServiceType.MLEC
                    )
                }.distinct().toTypedArray()
            )
        }
    }
}
