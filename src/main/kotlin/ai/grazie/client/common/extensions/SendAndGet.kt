/*
 * Each call is one JSON round trip: encode the request, POST it through the transport, decode the
 * returned body. The overloads that take explicit serializers use JSON.Default and send no extra
 * headers. The reified overload looks up both serializers and forwards to the suspending one. The
 * cloud-client form instead uses the client's own Json, builds the URL through url(api) and sends
 * the headers from the request options.
 */
package ai.grazie.client.common.extensions

import ai.grazie.client.common.HTTPClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encodeToString
import kotlinx.serialization.serializer

/**
 * Nothing is caught: a transport failure, or a body that does not match responseSerializer, throws
 * straight to the caller.
 */
fun <Req, Resp> HTTPClient.sendAndGet(
    url: String,
    content: Req,
    requestSerializer: SerializationStrategy<Req>,
    responseSerializer: DeserializationStrategy<Resp>,
): Resp = JSON.Default.decodeFromString(responseSerializer, post(url, JSON.Default.encodeToString(requestSerializer, content), emptyMap()))

suspend fun <Req, Resp> SuspendableHTTPClient.sendAndGet(
    url: String,
    content: Req,
    requestSerializer: SerializationStrategy<Req>,
    responseSerializer: DeserializationStrategy<Resp>,
): Resp = JSON.Default.decodeFromString(responseSerializer, post(url, JSON.Default.encodeToString(requestSerializer, content), emptyMap()))

/**
 * Req and Resp must be serializable types, since serializer<T>() throws at run time for a type
 * with no serializer.
 */
suspend inline fun <reified Req, reified Resp> SuspendableHTTPClient.sendAndGet(url: String, content: Req): Resp =
    sendAndGet(url, content, serializer<Req>(), serializer<Resp>())

/** Sends to the [api]'s URL on this cloud client, with its own json. */
suspend inline fun <reified Req, reified Resp> SuspendableCloudClient.sendAndGet(
    api: API,
    content: Req,
    options: RequestOptions = RequestOptions(),
): Resp = json.decodeFromString(httpClient.post(url(api), json.encodeToString(content), options.headers))
