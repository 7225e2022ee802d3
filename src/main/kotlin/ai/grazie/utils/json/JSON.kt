package ai.grazie.utils.json

import kotlinx.serialization.json.Json

object JSON {
    /** Sends defaults, nulls among them, and skips response fields it does not know. */
    val Default = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
}
