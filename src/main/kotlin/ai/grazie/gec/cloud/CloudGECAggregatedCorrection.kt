/*
 * Sends a batch of sentences to a remote grammar-correction server and returns the corrections it
 * reports. The constructor validates the server address and fixes the endpoint. Each correct call
 * posts the language's service name, the texts and an optional service filter as one request.
 */
package ai.grazie.gec.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.client.common.model.RequestAuthType
import ai.grazie.gec.CorrectionService
import ai.grazie.gec.CorrectionServiceResponse
import ai.grazie.gec.SentenceWithCorrections
import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.langs.utils.getServiceName
import ai.grazie.utils.mpp.LoggerFactory
import kotlin.time.TimeSource
import kotlinx.serialization.Serializable

class CloudGECAggregatedCorrection(val language: Language, remote: Remote, client: SuspendableHTTPClient) {
  companion object {
    private val logger = LoggerFactory.create("ai.grazie.gec.cloud.CloudGECAggregatedCorrection")
  }

  data class Remote(val server: String, val token: String, val type: RequestAuthType)

  private val clientWithAuth = SuspendableHTTPClient.WithV3(client, remote.token)

  /**
   * Construction throws IllegalArgumentException unless the server address uses https or is a
   * localhost address over http.
   */
  init {
    require(remote.server.startsWith("https://") || remote.server.startsWith("http://localhost")) {
      "http:// protocol can be used only for local start of Grazie GEC server"
    }
  }

  private val url = when (remote.type) {
    RequestAuthType.Service -> remote.server + "/service/v4/correct"
    RequestAuthType.User -> remote.server + "/user/v4/correct"
  }

  @Serializable
  private data class Request(
    val lang: String,
    val texts: List<String>,
    val services: Set<CorrectionService.Type>? = null,
  )

  suspend fun correct(
    sentences: List<String>,
    services: Set<CorrectionService.Type>? = null,
  ): List<SentenceWithCorrections> {
    /**
     * Empty input returns at once without any network call.
     */
    if (sentences.isEmpty()) return listOf()

    /**
     * A monotonic mark keeps the logged latency unaffected by wall-clock changes.
     */
    val time = TimeSource.Monotonic.markNow()
    val result = clientWithAuth.sendAndGet<Request, CorrectionServiceResponse>(
      url = url,
      content = Request(
        language.getServiceName(),
        sentences,
        services
      ),
    )
    logger.debug { "GEC server responded in ${time.elapsedNow().inWholeMilliseconds} ms" }
    return result.corrections
  }
}
