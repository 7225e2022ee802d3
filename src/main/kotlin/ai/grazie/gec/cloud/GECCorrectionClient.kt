/*
 * Sends a batch of sentences to a remote grammar-correction server and turns its JSON reply into
 * one correction array per sentence. The constructor checks the server address and picks the
 * service or user endpoint from the auth type. correct encodes the sentences with an optional
 * merge radius and posts them through an authenticated client. It then pairs each returned list of
 * typos with its input sentence by position.
 */
package ai.grazie.gec.cloud

import ai.grazie.client.common.HTTPClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.client.common.model.RequestAuthType
import ai.grazie.gec.CorrectionService
import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.text.TextRange
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.startTimer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

public class GECCorrectionClient(
    remote: Remote,
    client: HTTPClient,
    private val mergeCorrectionRadius: Int? = null
) : CorrectionService() {

    public companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.gec.cloud.CloudGECCorrection")
    }

    private val clientWithAuth = HTTPClient.WithV3(client, remote.token)
    private val url: String
    /**
     * With encodeDefaults off, a null merge radius is left out of the request. ignoreUnknownKeys
     * lets the reply carry fields that Response does not declare.
     */
    private val json = Json {
        encodeDefaults = false
        ignoreUnknownKeys = true
    }

    init {
        // Only https or a localhost http address passes; anything else throws
        // IllegalArgumentException at construction.
        require(remote.server.startsWith("https://") || remote.server.startsWith("http://localhost")) {
            "http:// protocol can be used only for local start of Grazie GEC server"
        }

        url = when (remote.type) {
            RequestAuthType.Service -> remote.server + "/service/v3/correct"
            RequestAuthType.User -> remote.server + "/user/v3/correct"
        }
    }

    override fun correct(sentences: Array<String>): Array<SentenceWithCorrections> {
        // Empty input returns at once, with no network call.
        if (sentences.isEmpty()) {
            return emptyArray()
        }

        val time = startTimer()
        val input = json.encodeToJsonElement(Request.serializer(), Request(sentences.toList(), mergeCorrectionRadius))
        val response = clientWithAuth.sendAndGet(
            url,
            input,
            JsonElement.serializer(),
            Response.serializer()
        )

        // zip stops at the shorter list, so sentences past the server's last list are dropped.
        // Each range must hold at least two ints (start, end) or indexing throws. distinct drops
        // corrections that compare equal.
        val result = response.corrections.zip(sentences).map { (typos, sentence) ->
            val corrections = typos.map { typo ->
                SentenceWithCorrections.Correction(
                    TextRange(typo.errorRange[0], typo.errorRange[1]),
                    TextRange(typo.underlineRange[0], typo.underlineRange[1]),
                    typo.message,
                    arrayOf(typo.replacement),
                    CorrectionService.Type.MLEC
                )
            }.distinct().toTypedArray()
            SentenceWithCorrections(sentence, corrections)
        }

        logger.debug { "GEC server responded in ${time.elapsedMillis()} ms" }

        return result.toTypedArray()
    }

    public data class Remote(
        val server: String,
        val token: String,
        val type: RequestAuthType,
        val service: CorrectionService.Type = CorrectionService.Type.MLEC
    )

    /**
     * Property names are the JSON keys sent, so correction_merge_radius keeps its underscore.
     */
    @Serializable
    private data class Request(
        val texts: List<String>,
        val correction_merge_radius: Int? = null
    )

    @Serializable
    private data class Response(
        val corrections: List<List<Typo>>
    ) {
        @Serializable
        data class Typo(
            val errorRange: List<Int>,
            val underlineRange: List<Int>,
            val message: String,
            val replacement: String
        )
    }
}
