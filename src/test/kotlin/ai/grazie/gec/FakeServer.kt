/*
 * Records every request the clients send and answers each one with the same fixed body. Both
 * transport objects go through record, which parses the body and appends it, with the URL and
 * headers, to requests. Requests build up in order for the life of the instance.
 */
package ai.grazie.gec

import ai.grazie.client.common.HTTPClient
import ai.grazie.client.common.SuspendableHTTPClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json

class Recorded(val url: String, val body: JsonObject, val headers: Map<String, String>)

/** Plays both transports: keeps every request and answers each with [answer]. */
class FakeServer(private val answer: String) {
    val requests = mutableListOf<Recorded>()

    private fun record(url: String, body: String, headers: Map<String, String>): String {
        // A body that is not a JSON object throws here, before anything is recorded, and the
        // client gets that exception.
        requests += Recorded(url, Json.parseToJsonElement(body).jsonObject, headers)
        return answer
    }

    val blocking = object : HTTPClient {
        override fun post(url: String, body: String, headers: Map<String, String>) = record(url, body, headers)
    }

    val suspendable = object : SuspendableHTTPClient {
        override suspend fun post(url: String, body: String, headers: Map<String, String>) = record(url, body, headers)
    }
}
