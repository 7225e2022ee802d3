/*
 * Sends batches of sentences to a remote grammar-correction endpoint and turns the JSON reply into
 * per-sentence correction arrays. The constructor checks the server address and picks the service
 * or user v3 path from the auth type. correct then serializes the sentences with the optional
 * merge radius, posts them through the token-wrapped client, and pairs each returned typo list
 * with its sentence by position.
 */
package ai.grazie.gec.cloud

import ai.grazie.client.common.HTTPClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.gec.blocking.BlockingCorrectionService
import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.model.cloud.AuthType
import ai.grazie.text.TextRange
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Deprecated("Consider using SuspendableMLECCorrectionClient")
class BlockingGECCorrectionClient(
  remote: Remote,
  client: HTTPClient,
  private val mergeCorrectionRadius: Int? = null,
) : BlockingCorrectionService() {
  private val clientWithAuth = HTTPClient.WithV3(client, remote.token)
  /**
   * The require runs at construction, so a plain-http server other than localhost throws
   * IllegalArgumentException before any request.
   */
  private val url = run {
    require(
      remote.server.run {
        startsWith("https://") || startsWith("http://localhost")
      }
    ) {
      "http:// protocol can be used only for local start of Grazie GEC server"
    }
    when (remote.type) {
      AuthType.Service -> "${remote.server}/service/v3/correct"
      AuthType.User -> "${remote.server}/user/v3/correct"
    }
  }
  private val json = Json {
    // With defaults not encoded, a null merge radius is left out of the request body instead of
    // being sent as null.
    encodeDefaults = false
    ignoreUnknownKeys = true
  }

  override fun correct(sentences: Array<String>): Array<SentenceWithCorrections> {
    // Empty input returns without any network call.
    if (sentences.isEmpty()) return emptyArray()

    val input = json.encodeToJsonElement(
      Request.serializer(),
      Request(sentences.toList(), mergeCorrectionRadius)
    )

    val response = clientWithAuth.sendAndGet(
      url,
      input,
      JsonElement.serializer(),
      Response.serializer(),
    )

    // zip pairs lists by index and stops at the shorter one, so the result has as many entries as
    // the smaller of corrections and sentences.
    return response
      .corrections
      .zip(sentences)
      .map { (typos, sentence) ->
        SentenceWithCorrections(
          sentence,
          typos.map {
            // Index 0 and 1 of each range list are taken as start and end; a list with fewer than
            // two elements throws.
            SentenceWithCorrections.Correction(
              TextRange(it.errorRange[0], it.errorRange[1]),
              TextRange(it.underlineRange[0], it.underlineRange[1]),
              it.message,
              arrayOf(it.replacement),
              CorrectionServiceType.MLEC
            )
          }
            .distinct()
            .toTypedArray()
        )
      }
      .toTypedArray()
  }

  data class Remote(
    val server: String,
    val token: String,
    val type: AuthType,
    val service: CorrectionServiceType = CorrectionServiceType.MLEC,
  )

  /**
   * The snake_case property name is written as the JSON key as it stands.
   */
  @Serializable
  private data class Request(
    val texts: List<String>,
    val correction_merge_radius: Int? = null,
  )

  @Serializable
  private data class Response(val corrections: List<List<Typo>>) {
    @Serializable
    data class Typo(
      val errorRange: List<Int>,
      val underlineRange: List<Int>,
      val message: String,
      val replacement: String,
    )
  }
}
