/*
 * Sends a batch of sentences to a remote correction server and turns the JSON reply into
 * SentenceWithCorrections objects. The constructor adds the token to the HTTP client, checks the
 * server scheme and picks the endpoint path from the auth type. The correct method then encodes
 * the request, sends it, and pairs each returned list of typos with its input sentence by
 * position.
 */
package ai.grazie.gec.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.client.common.model.RequestAuthType
import ai.grazie.gec.CorrectionService
import ai.grazie.gec.suspendable.SuspendableCorrectionService
import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.text.TextRange
import ai.grazie.utils.startTimer
import ai.grazie.utils.mpp.LoggerFactory
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class SuspendableGECCorrectionClient(
    remote: Remote,
    client: SuspendableHTTPClient,

    private val mergeCorrectionRadius: Int? = null,
): SuspendableCorrectionService {
    private val clientWithAuth = SuspendableHTTPClient.WithV3(client, remote.token)

    data class Remote(val server: String, val token: String, val type: RequestAuthType, val service: CorrectionService.Type = CorrectionService.Type.MLEC)

    init {
        require(remote.server.startsWith("https://") || remote.server.startsWith("http://localhost")) { "http:// protocol can be used only for local start of Grazie GEC server" }
    }

    private val url = when (remote.type) {
        RequestAuthType.Service  -> remote.server + "/service/v3/correct"
        RequestAuthType.User -> remote.server + "/user/v3/correct"
    }

    @Serializable
    private data class Request(val texts: List<String>, val correction_merge_radius: Int? = null)

    @Serializable
    private data class Response(val corrections: List<List<Typo>>) {
        @Serializable
        data class Typo(val errorRange: List<Int>, val underlineRange: List<Int>,
                        val message: String, val replacement: String, val errorCode: String? = null)
    }

    /**
     * ignoreUnknownKeys lets decoding succeed when the server adds fields that Response does not
     * declare.
     */
    private val json = Json { encodeDefaults = false; ignoreUnknownKeys = true }
    override suspend fun correct(sentences: List<String>): List<SentenceWithCorrections> {
        // Empty input returns at once, with no network call.
        if (sentences.isEmpty()) return listOf()
        val time = startTimer()
        val input = json.encodeToJsonElement(Request.serializer(), Request(sentences, mergeCorrectionRadius))
        val response = clientWithAuth.sendAndGet(url, input, JsonElement.serializer(),
                                                  Response.serializer())
        // zip stops at the shorter list, so sentences without a reply entry are dropped. Each
        // range list is read as [start, end], and fewer than two elements throws. distinct removes
        // repeated corrections, and each one gets type MLEC.
        val result = response.corrections.zip(sentences).map { (typos, sentence) ->
            val corrections = typos.map { SentenceWithCorrections.Correction(
                errorRange = TextRange(it.errorRange[0], it.errorRange[1]), underlineRange = TextRange(it.underlineRange[0], it.underlineRange[1]),
                explanation = it.message, suggestions = arrayOf(it.replacement), type = CorrectionService.Type.MLEC)
            }.distinct().toTypedArray()

            SentenceWithCorrections(sentence, corrections)
        }
        // The elapsed time covers encoding, the request and the mapping.
        logger.debug { "GEC server responded in ${time.elapsedMillis()} ms" }
        return result
    }

    companion object {
        private val logger = LoggerFactory.create("ai.grazie.gec.cloud.CloudGECCorrection")
    }
}
