package ai.grazie.client.common.model

import ai.grazie.model.cloud.AuthType

/**
 * The same enum as AuthType under another name, so values of either fit where the other is
 * declared.
 */
typealias RequestAuthType = AuthType

/** Extra headers sent with one request. */
class RequestOptions(val headers: Map<String, String> = emptyMap())
