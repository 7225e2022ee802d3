/*
 * Keeps what a suspending cloud client needs (server, auth type, transport, Json) and builds
 * endpoint URLs from the lowercased auth type and the first listed auth version, so Service with
 * V3 and a path p gives <serverUrl>/service/v3/p.
 */
package ai.grazie.client.common.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import kotlinx.serialization.json.Json

/**
 * At least one auth version must be passed, since first() throws NoSuchElementException on an
 * empty vararg when url is called.
 */
abstract class SuspendableCloudClient(
    val serverUrl: String,
    val authType: AuthType,
    val httpClient: SuspendableHTTPClient,
    val json: Json,
    vararg val supportedAuthVersions: AuthVersion,
) {
    /** `<serverUrl>/service|user/v3/<path>` */
    fun url(api: API): String =
        "$serverUrl/${authType.name.lowercase()}/${supportedAuthVersions.first().name.lowercase()}/${api.path}"
}
