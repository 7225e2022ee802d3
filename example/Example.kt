// Runs the given sentences through every client of the library against a GEC server:
//   mvn -q test-compile exec:java@example -Dexec.args="SERVER_URL SENTENCE..."
// As the caller, it hands in the transport, on java.net.http.HttpClient; the token comes from
// GEC_TOKEN, "local" when unset.

import ai.grazie.client.common.HTTPClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.gec.client.SuspendableMLECProblemClient
import ai.grazie.gec.cloud.*
import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.gec.model.problem.ProblemFix
import ai.grazie.gec.model.problem.SentenceWithProblems
import ai.grazie.model.cloud.AuthType
import ai.grazie.nlp.langs.Language
import ai.grazie.text.TextRange
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking

/**
 * One HttpClient, built once when the file loads, serves both transports below.
 */
private val http = HttpClient.newHttpClient()

/**
 * Sets the JSON content type first, then adds each caller header; HttpRequest.Builder.header adds
 * rather than replaces, so a caller's own Content-Type would go out as a second value.
 */
private fun request(url: String, body: String, headers: Map<String, String>) =
    HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofString(body))
        .header("Content-Type", "application/json")
        .apply { headers.forEach { (name, value) -> header(name, value) } }
        .build()

/**
 * Any status outside 200..299 throws IllegalStateException through error, with the status and body
 * in the message (for example "HTTP 404: ..."), so an error page is never handed back to the
 * client as JSON.
 */
private fun HttpResponse<String>.content() =
    if (statusCode() in 200..299) body() else error("HTTP ${statusCode()}: ${body()}")

private object JavaHTTPClient : HTTPClient {
    // Blocks the calling thread until the whole response body has arrived.
    override fun post(url: String, body: String, headers: Map<String, String>) =
        http.send(request(url, body, headers), HttpResponse.BodyHandlers.ofString()).content()
}

private object JavaSuspendableHTTPClient : SuspendableHTTPClient {
    /**
     * sendAsync returns a CompletableFuture; await suspends the coroutine instead of blocking, and
     * rethrows the failure if the future fails.
     */
    override suspend fun post(url: String, body: String, headers: Map<String, String>) =
        http.sendAsync(request(url, body, headers), HttpResponse.BodyHandlers.ofString()).await().content()
}

/**
 * Prints the span half-open, matching TextRange's exclusive end: TextRange(8, 12) shows as "[8,
 * 12)".
 */
private fun TextRange.show() = "[$start, $end)"

/**
 * Prints the sentence indented two spaces and each finding under it indented four.
 */
private fun show(text: String, lines: List<String>) {
    println("  $text")
    lines.forEach { println("    $it") }
}

/**
 * One line per correction: range, explanation, then the suggestions joined with ", ".
 */
private fun showCorrections(results: List<SentenceWithCorrections>) = results.forEach { sentence ->
    show(sentence.text, sentence.corrections.map { "${it.errorRange.show()} ${it.explanation} -> ${it.suggestions.joinToString()}" })
}

/**
 * The when has a single branch because Change is Part's only subclass; as an expression over a
 * sealed class it must stay exhaustive.
 */
private fun showProblems(results: List<SentenceWithProblems>) = results.forEach { sentence ->
    show(sentence.text, sentence.problems.map { problem ->
        val fixes = problem.fixes.map { when (val part = it.part) { is ProblemFix.Part.Change -> part.text } }
        "${problem.highlighting.range.show()} ${problem.info.category} ${problem.info.id.local}: ${problem.message} -> ${fixes.joinToString()}"
    })
}

fun main(args: Array<String>) = runBlocking {
    // With no arguments this throws before any client runs.
    val server = args[0]
    // May be empty, in which case each client gets an empty batch.
    val sentences = args.drop(1)
    val token = System.getenv("GEC_TOKEN") ?: "local"
    // The clients that take a Remote add the token themselves; the MLEC clients get it from the transport.
    val withToken = SuspendableHTTPClient.WithV3(JavaSuspendableHTTPClient, token)
    // Built once and shared by both problem runs; only ENGLISH has a server in its map.
    val problems = SuspendableMLECProblemClient(mapOf(Language.ENGLISH to server), withToken)
    // Each entry pairs a label with a suspending action, so nothing is sent until the loop below
    // calls it.
    val runs = listOf<Pair<String, suspend () -> Unit>>(
        "BlockingGECCorrectionClient" to {
            val remote = BlockingGECCorrectionClient.Remote(server, token, AuthType.Service)
            // The blocking clients take and return arrays, so the list goes in as an array and
            // comes back as a list for printing.
            showCorrections(BlockingGECCorrectionClient(remote, JavaHTTPClient).correct(sentences.toTypedArray()).toList())
        },
        "GECCorrectionClient" to {
            val remote = GECCorrectionClient.Remote(server, token, AuthType.Service)
            showCorrections(GECCorrectionClient(remote, JavaHTTPClient).correct(sentences.toTypedArray()).toList())
        },
        "SuspendableMLECCorrectionClient" to {
            // Takes the server URL directly, with no Remote, and gets the bearer header from
            // withToken.
            showCorrections(SuspendableMLECCorrectionClient(server, withToken).correct(sentences))
        },
        "SuspendableGECCorrectionClient" to {
            val remote = SuspendableGECCorrectionClient.Remote(server, token, AuthType.Service)
            // Uses the transport without the token wrapper, because this client's Remote carries
            // the token.
            showCorrections(SuspendableGECCorrectionClient(remote, JavaSuspendableHTTPClient).correct(sentences))
        },
        "SuspendableMLECProblemClient (ENGLISH)" to { showProblems(problems.correct(Language.ENGLISH, sentences)) },
        "SuspendableMLECProblemClient (GERMAN, no server)" to { showProblems(problems.correct(Language.GERMAN, sentences)) },
        "GECAggregatedClient" to {
            val remote = GECAggregatedClient.Remote(server, token, AuthType.Service)
            showCorrections(GECAggregatedClient(remote, JavaSuspendableHTTPClient).correct(Language.ENGLISH, sentences))
        },
        "CloudGECAggregatedCorrection" to {
            val remote = CloudGECAggregatedCorrection.Remote(server, token, AuthType.Service)
            // This client returns a sentence type whose corrections have message and replacements,
            // so it is printed inline rather than through showCorrections.
            CloudGECAggregatedCorrection(Language.ENGLISH, remote, JavaSuspendableHTTPClient).correct(sentences).forEach { sentence ->
                show(sentence.text, sentence.corrections.map { "${it.errorRange.show()} ${it.message} -> ${it.replacements.joinToString()}" })
            }
        },
    )
    for ((name, run) in runs) {
        println("== $name")
        // A failing client is caught and reported, including HTTP errors raised by content(), so
        // the remaining runs still go ahead.
        try {
            run()
        } catch (e: Exception) {
            println("$name failed: $e")
        }
    }
}
