/*
 * Runs each client against FakeServer and checks both the request it sends (URL, bearer header,
 * JSON body) and how it reads the answer. The v3 tests share one answer. In it, the single
 * sentence lists the same typo twice plus a second typo that has no errorCode. assertV3 checks
 * that exactly one request went out and that two distinct corrections came back. The aggregated
 * test gives one v4 answer to two clients and compares their different result types. The last two
 * tests check that constructors refuse plain http off localhost and that empty batches send no
 * request.
 */
package ai.grazie.gec

import ai.grazie.client.common.model.RequestAuthType
import ai.grazie.gec.client.SuspendableMLECProblemClient
import ai.grazie.gec.cloud.*
import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.model.cloud.AuthType
import ai.grazie.nlp.langs.Language
import ai.grazie.text.TextRange
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.*

private const val SERVER = "http://localhost:8080"
/**
 * v3 shape: each range is a two-element array and the replacement is one string, unlike the
 * {start, end} objects and replacements list of v4.
 */
private const val TYPO = """{"errorRange":[0,1],"underlineRange":[0,2],"message":"Uppercase","replacement":"I","errorCode":"mlec.spelling.I"}"""
/**
 * One inner list per text; this text has TYPO twice and a typo with no errorCode, and took has no
 * counterpart in the expected results, so reading must pass over it.
 */
private const val V3_ANSWER =
    """{"corrections":[[$TYPO,$TYPO,{"errorRange":[8,12],"underlineRange":[8,12],"message":"Spelling","replacement":"error"}]],"took":3}"""

class CorrectionClientsTest {
    /**
     * One sentence, so single() can check that every request and result list holds exactly one
     * entry.
     */
    private val sentences = listOf("i has a eror")

    /** One request to [url] with the texts, the radius left out; the duplicate typo collapsed. */
    private fun assertV3(server: FakeServer, url: String, results: List<SentenceWithCorrections>) {
        // single() fails if the client sent no request or more than one.
        val request = server.requests.single()
        assertEquals(url, request.url)
        // The token "t" given to the Remote must arrive as "Bearer t" although the transport adds
        // no header, so the client sets it itself.
        assertEquals("Bearer t", request.headers["Authorization"])
        // Compares the JSON text of the array, so order and quoting both count.
        assertEquals("""["i has a eror"]""", request.body["texts"].toString())
        // The key must be absent here, unlike the MLEC client, which sends it as an explicit null.
        assertFalse("correction_merge_radius" in request.body)
        assertEquals("i has a eror", results.single().text)
        // Two expected, not three: the duplicated TYPO collapses into one, the replacement string
        // becomes a one-element suggestions array, and both come out as MLEC although the answer
        // names no service.
        val expected = listOf(
            SentenceWithCorrections.Correction(TextRange(0, 1), TextRange(0, 2), "Uppercase", arrayOf("I"), CorrectionService.Type.MLEC),
            SentenceWithCorrections.Correction(TextRange(8, 12), TextRange(8, 12), "Spelling", arrayOf("error"), CorrectionService.Type.MLEC),
        )
        // List equality here relies on Correction comparing suggestion arrays by content.
        assertEquals(expected, results.single().corrections.toList())
    }

    @Test
    fun `BlockingGECCorrectionClient posts to the service v3 URL`() {
        val server = FakeServer(V3_ANSWER)
        // Service auth on the blocking client must give the service/v3 path.
        val client = BlockingGECCorrectionClient(BlockingGECCorrectionClient.Remote(SERVER, "t", AuthType.Service), server.blocking)
        assertV3(server, "$SERVER/service/v3/correct", client.correct(sentences.toTypedArray()).toList())
    }

    @Test
    fun `GECCorrectionClient posts to the user v3 URL`() {
        val server = FakeServer(V3_ANSWER)
        // RequestAuthType is a typealias of AuthType, so User here is the same enum value.
        val client = GECCorrectionClient(GECCorrectionClient.Remote(SERVER, "t", RequestAuthType.User), server.blocking)
        assertV3(server, "$SERVER/user/v3/correct", client.correct(sentences.toTypedArray()).toList())
    }

    @Test
    fun `SuspendableGECCorrectionClient posts to the user v3 URL`() = runBlocking {
        val server = FakeServer(V3_ANSWER)
        // Same check as GECCorrectionClient, through the suspending transport.
        val client = SuspendableGECCorrectionClient(SuspendableGECCorrectionClient.Remote(SERVER, "t", RequestAuthType.User), server.suspendable)
        assertV3(server, "$SERVER/user/v3/correct", client.correct(sentences))
    }

    @Test
    fun `SuspendableMLECCorrectionClient sends a null radius and reads the typos`() = runBlocking {
        val server = FakeServer(V3_ANSWER)
        // Takes a bare URL, with no Remote or token, so no Authorization header is checked; the
        // path is still service/v3.
        val results = SuspendableMLECCorrectionClient(SERVER, server.suspendable).correct(sentences)
        val request = server.requests.single()
        assertEquals("$SERVER/service/v3/correct", request.url)
        // The radius must be present as JSON null rather than left out.
        assertEquals(JsonNull, request.body["correction_merge_radius"])
        // Each typo's single replacement becomes a one-element suggestions array; the duplicate
        // also collapses here, leaving two.
        assertEquals(listOf("I", "error"), results.single().corrections.map { it.suggestions.single() })
    }

    @Test
    fun `aggregated clients send lang, texts and services to v4 and read one answer alike`() = runBlocking {
        // v4 shape: one object per text, ranges as {start, end}, a replacements list and a service
        // name.
        val answer = """{"corrections":[{"text":"i has","corrections":[{"errorRange":{"start":0,"end":1},""" +
            """"underlineRange":{"start":0,"end":1},"message":"Uppercase","replacements":["I","Me"],"service":"MLEC"}]}]}"""
        val aggregated = FakeServer(answer)
        val remote = GECAggregatedClient.Remote(SERVER, "t", RequestAuthType.User)
        // Passes an explicit service set, which must go out as the "services" array.
        val fromAggregated = GECAggregatedClient(remote, aggregated.suspendable).correct(Language.ENGLISH, listOf("i has"), setOf(CorrectionService.Type.MLEC))
        val cloud = FakeServer(answer)
        val cloudRemote = CloudGECAggregatedCorrection.Remote(SERVER, "t", RequestAuthType.Service)
        // The cloud client gets its language at construction and no service set.
        val fromCloud = CloudGECAggregatedCorrection(Language.ENGLISH, cloudRemote, cloud.suspendable).correct(listOf("i has"))

        val request = aggregated.requests.single()
        // User auth gives the user/v4 path.
        assertEquals("$SERVER/user/v4/correct", request.url)
        assertEquals("Bearer t", request.headers["Authorization"])
        // Language.ENGLISH goes out as its ISO code "en".
        assertEquals(JsonPrimitive("en"), request.body["lang"])
        assertEquals("""["i has"]""", request.body["texts"].toString())
        assertEquals("""["MLEC"]""", request.body["services"].toString())
        // Service auth on the cloud client gives the service/v4 path.
        assertEquals("$SERVER/service/v4/correct", cloud.requests.single().url)
        assertEquals(JsonPrimitive("en"), cloud.requests.single().body["lang"])

        val range = TextRange(0, 1)
        val expected = SentenceWithCorrections.Correction(range, range, "Uppercase", arrayOf("I", "Me"), CorrectionService.Type.MLEC)
        assertEquals(listOf(expected), fromAggregated.single().corrections.toList())
        // The cloud type takes an IntRange with an inclusive end, so 0..0 covers the same span as
        // TextRange(0, 1); replacements keep their order in a linked set.
        val expectedCloud = ai.grazie.gec.SentenceWithCorrections.Correction(0..0, "Uppercase", linkedSetOf("I", "Me"), CorrectionService.Type.MLEC)
        assertEquals(ai.grazie.gec.SentenceWithCorrections("i has", linkedSetOf(expectedCloud)), fromCloud.single())
    }

    @Test
    fun `plain http off localhost is refused`() {
        // The empty answer is never read, because each constructor must throw before anything is
        // sent.
        val server = FakeServer("")
        // Plain http to a host other than localhost: each client that takes a Remote must throw
        // IllegalArgumentException while it is being built.
        val url = "http://gec.example"
        assertFailsWith<IllegalArgumentException> { BlockingGECCorrectionClient(BlockingGECCorrectionClient.Remote(url, "t", AuthType.User), server.blocking) }
        assertFailsWith<IllegalArgumentException> { GECCorrectionClient(GECCorrectionClient.Remote(url, "t", AuthType.User), server.blocking) }
        assertFailsWith<IllegalArgumentException> { SuspendableGECCorrectionClient(SuspendableGECCorrectionClient.Remote(url, "t", AuthType.User), server.suspendable) }
        assertFailsWith<IllegalArgumentException> { GECAggregatedClient(GECAggregatedClient.Remote(url, "t", AuthType.User), server.suspendable) }
        assertFailsWith<IllegalArgumentException> { CloudGECAggregatedCorrection(Language.ENGLISH, CloudGECAggregatedCorrection.Remote(url, "t", AuthType.User), server.suspendable) }
    }

    @Test
    fun `an empty batch sends nothing`() = runBlocking {
        // Decoding this empty answer would throw, so any request would make the client fail even
        // before the final check.
        val server = FakeServer("")
        val remote = GECAggregatedClient.Remote(SERVER, "t", AuthType.User)
        assertTrue(BlockingGECCorrectionClient(BlockingGECCorrectionClient.Remote(SERVER, "t", AuthType.User), server.blocking).correct(emptyArray()).isEmpty())
        assertTrue(GECCorrectionClient(GECCorrectionClient.Remote(SERVER, "t", AuthType.User), server.blocking).correct(emptyArray()).isEmpty())
        assertTrue(SuspendableGECCorrectionClient(SuspendableGECCorrectionClient.Remote(SERVER, "t", AuthType.User), server.suspendable).correct(emptyList()).isEmpty())
        assertTrue(SuspendableMLECCorrectionClient(SERVER, server.suspendable).correct(emptyList()).isEmpty())
        // The problem client is covered too, even though it takes a map of servers per language.
        assertTrue(SuspendableMLECProblemClient(mapOf(Language.ENGLISH to SERVER), server.suspendable).correct(Language.ENGLISH, emptyList()).isEmpty())
        assertTrue(GECAggregatedClient(remote, server.suspendable).correct(Language.ENGLISH, emptyList()).isEmpty())
        val cloudRemote = CloudGECAggregatedCorrection.Remote(SERVER, "t", AuthType.User)
        assertTrue(CloudGECAggregatedCorrection(Language.ENGLISH, cloudRemote, server.suspendable).correct(emptyList()).isEmpty())
        // An empty request list shows that every client returned early on its empty batch.
        assertEquals(emptyList(), server.requests)
    }
}
