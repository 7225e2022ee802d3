// Stand-in for the GEC server, which is not part of this library: it serves the v3 and v4 correct
// endpoints on localhost and hands the checking to LanguageTool (English, US). Sign-in is not
// rebuilt: any non-empty bearer token passes. correction_merge_radius is read and not applied.
// Its JSON is built here from the field names the clients declare, not with the library's classes.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.*
import org.languagetool.JLanguageTool
import org.languagetool.Languages
import org.languagetool.rules.RuleMatch

private val checkers = mapOf("en" to JLanguageTool(Languages.getLanguageForShortCode("en-US")))
private val endpoint = Regex("/(service|user)/(v3|v4)/correct")

private class Refusal(val status: Int, message: String) : Exception(message)

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/", ::answer)
    server.start()
    println("GEC stand-in serving http://localhost:$port")
}

private fun answer(exchange: HttpExchange) {
    val (status, answer) = try {
        val version = endpoint.matchEntire(exchange.requestURI.path)?.groupValues?.get(2)
        if (version == null || exchange.requestMethod != "POST") throw Refusal(404, "no such endpoint")
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) throw Refusal(401, "a bearer token is needed")
        val request = try {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        } catch (e: IllegalArgumentException) {
            throw Refusal(400, "the body is not a JSON object")
        }
        200 to if (version == "v3") v3(request) else v4(request)
    } catch (e: Refusal) {
        e.status to buildJsonObject { put("error", e.message) }
    } catch (e: IllegalArgumentException) {
        400 to buildJsonObject { put("error", "malformed request: ${e.message}") }
    }
    val bytes = answer.toString().encodeToByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

private fun JsonElement?.string() = (this ?: JsonNull).jsonPrimitive.also { require(it.isString) { "$it is not a string" } }.content

private fun texts(request: JsonObject) = (request["texts"] ?: JsonNull).jsonArray.map { it.string() }

private fun check(checker: JLanguageTool, text: String) = checker.check(text).filter { it.suggestedReplacements.isNotEmpty() }

private fun category(match: RuleMatch) = when (val id = match.rule.category.id.toString().lowercase()) {
    "typos" -> "spelling"
    else -> id
}

/** `{"texts": [...], "correction_merge_radius": n}` to one list of typos per text. */
private fun v3(request: JsonObject): JsonObject {
    request["correction_merge_radius"]?.let { require(it is JsonNull || it.jsonPrimitive.intOrNull != null) }
    val texts = texts(request)
    return buildJsonObject {
        putJsonArray("corrections") {
            for (text in texts) addJsonArray {
                for (match in check(checkers.getValue("en"), text)) addJsonObject {
                    val range = JsonArray(listOf(JsonPrimitive(match.fromPos), JsonPrimitive(match.toPos)))
                    put("errorRange", range)
                    put("underlineRange", range)
                    put("message", match.message)
                    put("replacement", match.suggestedReplacements.first())
                    put("errorCode", "mlec.${category(match)}.${match.rule.id}")
                }
            }
        }
    }
}

/** `{"lang": ..., "texts": [...], "services": [...]}` to one sentence with its corrections per text. */
private fun v4(request: JsonObject): JsonObject {
    val lang = request["lang"].string()
    val checker = checkers[lang] ?: throw Refusal(400, "no checker for language '$lang'")
    val texts = texts(request)
    val services = request["services"]?.takeIf { it !is JsonNull }?.jsonArray?.map { it.string() }
    return buildJsonObject {
        putJsonArray("corrections") {
            for (text in texts) addJsonObject {
                put("text", text)
                putJsonArray("corrections") {
                    if (services == null || "MLEC" in services) for (match in check(checker, text)) addJsonObject {
                        val range = buildJsonObject { put("start", match.fromPos); put("end", match.toPos) }
                        put("errorRange", range)
                        put("underlineRange", range)
                        put("message", match.message)
                        putJsonArray("replacements") { match.suggestedReplacements.forEach { add(it) } }
                        put("service", "MLEC")
                    }
                }
            }
        }
    }
}
