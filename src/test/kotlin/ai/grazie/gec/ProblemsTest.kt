/*
 * Checks three things: SuspendableMLECProblemClient turning v3 typos into problems,
 * CancellableCorrectionService passing the empty context from its plain overload, and
 * ProblemCondition attributes surviving a JSON round trip.
 */
package ai.grazie.gec

import ai.grazie.gec.blocking.CancellableCorrectionService
import ai.grazie.gec.client.SuspendableMLECProblemClient
import ai.grazie.gec.model.SentenceWithCorrections
import ai.grazie.gec.model.problem.ProblemCategory
import ai.grazie.gec.model.problem.ProblemCondition
import ai.grazie.gec.model.problem.ProblemFix
import ai.grazie.model.local.LocalExecutionContext
import ai.grazie.nlp.langs.Language
import ai.grazie.text.TextRange
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlin.test.*

class ProblemsTest {
    @Test
    fun `SuspendableMLECProblemClient turns typos into problems by their error codes`() = runBlocking {
        // errorRange and underlineRange differ, so the assertions can tell which one becomes the
        // highlight and which the fix span.
        val typo = """{"errorRange":[2,5],"underlineRange":[0,5],"message":"Agreement","replacement":"have","errorCode":"x.grammar.agreement"}"""
        // The answer repeats this typo and adds one with no errorCode.
        val server = FakeServer("""{"corrections":[[$typo,$typo,{"errorRange":[8,12],"underlineRange":[8,12],"message":"Odd","replacement":"error"}]]}""")
        val client = SuspendableMLECProblemClient(mapOf(Language.ENGLISH to "http://localhost"), server.suspendable)

        // Two problems, not three: the repeated typo collapses into one.
        val problems = client.correct(Language.ENGLISH, listOf("i has a eror")).single().problems
        assertEquals("http://localhost/service/v3/correct", server.requests.single().url)
        assertEquals(2, problems.size)
        val (agreement, unknown) = problems
        // The test expects the errorCode without its leading "x." as the local id, with the
        // category GRAMMAR.
        assertEquals("grammar.agreement", agreement.info.id.local)
        assertEquals(ProblemCategory.GRAMMAR, agreement.info.category)
        // The underline range [0, 5) becomes the highlight, and the error range [2, 5) becomes the
        // span the fix replaces.
        assertEquals(TextRange(0, 5), agreement.highlighting.range)
        assertEquals(ProblemFix.Part.Change(TextRange(2, 5), "have"), agreement.fixes.single().part)
        // A typo with no errorCode gets the local id "unknown" and the category OTHER.
        assertEquals("unknown", unknown.info.id.local)
        assertEquals(ProblemCategory.OTHER, unknown.info.category)

        // The map has no GERMAN server, so the client must answer with one empty entry per
        // sentence, in the order given.
        val german = client.correct(Language.GERMAN, listOf("Ich habe", "Du hast"))
        assertEquals(listOf("Ich habe", "Du hast"), german.map { it.text })
        assertTrue(german.all { it.problems.isEmpty() })
        // Still a single request, the English one, so the German call sent nothing.
        assertEquals(1, server.requests.size)
    }

    @Test
    fun `CancellableCorrectionService runs the plain overload with the empty context`() {
        // Captures the context that the two-argument overload receives.
        var received: LocalExecutionContext? = null
        val service = object : CancellableCorrectionService() {
            override fun correct(sentences: Array<out String>, context: LocalExecutionContext): Array<SentenceWithCorrections> {
                received = context
                return sentences.map { SentenceWithCorrections(it, emptyArray()) }.toTypedArray()
            }
        }
        assertEquals("a", service.correct(arrayOf("a")).single().text)
        // assertSame: the plain overload must pass the shared LocalExecutionContext.empty, not a
        // new instance.
        assertSame(LocalExecutionContext.empty, received)
    }

    @Test
    fun `ProblemCondition carries its attributes through JSON`() {
        val condition = ProblemCondition()
        // Sets a value through the indexing operator before encoding.
        condition["rule"] = "agreement"
        val json = Json.encodeToString(ProblemCondition.serializer(), condition)
        // Round trip through plain Json: the value set before encoding must read back after
        // decoding.
        assertEquals("agreement", Json.decodeFromString(ProblemCondition.serializer(), json)["rule"])
    }
}
