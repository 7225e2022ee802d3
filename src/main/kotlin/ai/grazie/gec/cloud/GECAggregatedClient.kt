/*
 * Sends a batch of sentences in one language to a remote grammar-correction server and returns its
 * per-sentence corrections. At construction the server address is checked and the endpoint path is
 * chosen from the auth type. Each correct call then builds a serializable request from the
 * language's service name, the sentences and an optional service filter. It posts that request
 * through the token-authenticated client and logs the round-trip time.
 */
package ai.grazie.gec.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.client.common.model.RequestAuthType
import ai.grazie.gec.CorrectionService
import ai.grazie.gec.SuspendableMultiLangCorrectionService
import ai.grazie.gec.model.CorrectionServiceResponse
import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.langs.utils.getServiceName
import ai.grazie.utils.startTimer
import ai.grazie.utils.mpp.LoggerFactory

import kotlinx.serialization.Serializable

class GECAggregatedClient(
    remote: Remote,
    client: SuspendableHTTPClient,
) : SuspendableMultiLangCorrectionService {
    data class Remote(
        val server: String,
        val token: String,
        val type: RequestAuthType,
    )

    private val clientWithAuth = SuspendableHTTPClient.WithV3(client, remote.token)

    private val url = run {
        /**
         * Only https addresses, or http to localhost, pass this check; any other address throws
         * IllegalArgumentException when the client is constructed.
         */
        require(remote.server.startsWith("https://") || remote.server.startsWith("http://localhost")) {
            "http:// protocol can be used only for local start of Grazie GEC server"
        }

        when (remote.type) {
            RequestAuthType.Service -> "${remote.server}/service/v4/correct"
            RequestAuthType.User -> "${remote.server}/user/v4/correct"
        }
    }

    @Serializable
    private data class Request(
        val lang: String,
        val texts: List<String>,
        val services: Set<CorrectionService.Type>? = null,
    )

    override suspend fun correct(language: Language, sentences: List<String>): List<SentenceWithCorrections> {
        /**
         * Delegates with no service filter, so the request carries null services.
         */
        return correct(language, sentences, null)
    }

    suspend fun correct(
        language: Language,
        sentences: List<String>,
        services: Set<CorrectionService.Type>? = null,
    ): List<SentenceWithCorrections> {
        // An empty batch returns at once without sending a network request.
        if (sentences.isEmpty()) {
            return emptyList()
        }

        val time = startTimer()

        val content = Request(language.getServiceName(), sentences, services)

        val response: CorrectionServiceResponse = clientWithAuth.sendAndGet(url, content)

        logger.debug { "GEC server responded in ${time.elapsedMillis()} ms" }
        return response.corrections
    }

    companion object {
        private val logger = LoggerFactory.create("ai.grazie.gec.cloud.CloudGECAggregatedCorrection")
    }
}
