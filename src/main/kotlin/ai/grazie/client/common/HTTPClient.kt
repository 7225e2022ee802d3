package ai.grazie.client.common

/**
 * The transport the caller hands in: POSTs a JSON [body] with [headers] to [url] and returns the
 * response body.
 */
interface HTTPClient {
    /**
     * Returns the response body; how a failed request surfaces is left to the implementation.
     */
    fun post(url: String, body: String, headers: Map<String, String>): String

    /** Adds `Authorization: Bearer <token>` to every request. */
    class WithV3(private val client: HTTPClient, private val token: String) : HTTPClient {
        /**
         * The token pair comes last in the map sum, so it replaces any Authorization header the
         * caller passed.
         */
        override fun post(url: String, body: String, headers: Map<String, String>) =
            client.post(url, body, headers + ("Authorization" to "Bearer $token"))
    }
}

/** The suspending form of [HTTPClient]. */
interface SuspendableHTTPClient {
    suspend fun post(url: String, body: String, headers: Map<String, String>): String

    /** Adds `Authorization: Bearer <token>` to every request. */
    class WithV3(private val client: SuspendableHTTPClient, private val token: String) : SuspendableHTTPClient {
        /**
         * Same as the blocking form: the caller's other headers are kept and Authorization is
         * overridden.
         */
        override suspend fun post(url: String, body: String, headers: Map<String, String>) =
            client.post(url, body, headers + ("Authorization" to "Bearer $token"))
    }
}
