/*
 * Tests AiAssistant.rewriteText against LocalAiServer, an HTTP server on a free loopback port that
 * records each request path and answers from a reply function. serve scripts the status code for
 * each attempt, so a test can check both the AiRewriteResult and how many requests were sent. The
 * tests expect a 503 to be retried up to three attempts in all. A 401, 429 or 500, a blank reply
 * and a refused connection each stop after one attempt. Every server started is kept in servers
 * and stopped after each test.
 */
package com.raldedor.gps

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A chat service on 127.0.0.1 that answers each POST with reply(path, authorization, body) = (code, body). */
class LocalAiServer(reply: (String, String?, String) -> Pair<Int, String>) {
    /**
     * Appended on the server's handler thread and read on the test thread, hence a copy-on-write
     * list.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which baseUrl reads back after start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // Only the request path is recorded; the body and the Authorization header go to reply
            // alone.
            requests.add(ex.requestURI.path)
            val (code, text) = reply(ex.requestURI.path, ex.requestHeaders.getFirst("Authorization"), body)
            val bytes = text.toByteArray(Charsets.UTF_8)
            // For HttpServer, -1 means no response body follows, while 0 would mean chunked
            // encoding.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}/v1"
    fun stop() = server.stop(0)
}

/**
 * A minimal chat-completions success body; JSONObject.quote escapes the content and adds its
 * surrounding quotes.
 */
fun chatReply(content: String) = """{"choices":[{"message":{"role":"assistant","content":${org.json.JSONObject.quote(content)}}}]}"""

@RunWith(RobolectricTestRunner::class)
class AiAssistantTest {
    private val servers = mutableListOf<LocalAiServer>()
    /** Answers with codes in turn, the last one from then on. */
    private fun serve(vararg codes: Int, content: String = "Texto mejorado."): LocalAiServer {
        // Counts attempts across calls. serve(503, 200) answers 503 and then 200, while serve(503)
        // answers 503 every time.
        var served = 0
        return LocalAiServer { _, _, _ ->
            val code = codes.getOrElse(served++) { codes.last() }
            // Any non-200 code comes with a small JSON error body.
            code to (if (code == 200) chatReply(content) else """{"error":"x"}""")
        }.also { servers.add(it) }
    }

    private fun rewrite(server: LocalAiServer) = rewrite(server.baseUrl)
    private fun rewrite(baseUrl: String) = runBlocking { AiAssistant.rewriteText(baseUrl, "clave", "", "texto") }

    @After
    fun stopServers() = servers.forEach { it.stop() }

    @Test
    fun only503IsRetriedAndThreeAttemptsGiveUp() {
        // One 503 and then a 200: the second attempt succeeds, so exactly two requests arrive.
        val recovered = serve(503, 200)
        val ok = rewrite(recovered)
        assertTrue(ok.success)
        assertEquals("Texto mejorado.", ok.text)
        assertEquals(listOf("/v1/chat/completions", "/v1/chat/completions"), recovered.requests)

        // Only 503s: after three attempts the client gives up and reports 503.
        val down = serve(503)
        val failed = rewrite(down)
        assertFalse(failed.success)
        assertEquals(503, failed.httpCode)
        assertEquals(3, down.requests.size)
        assertTrue(failed.error.startsWith("No fue posible conectar con el servicio de IA en este momento."))
    }

    @Test
    fun otherFailuresAreReportedAfterOneAttempt() {
        listOf(
            401 to "La IA rechazó la clave de API configurada. Revisa tu clave en CONFIGURACIÓN.",
            429 to "El servicio de IA está recibiendo demasiadas solicitudes en este momento. Intenta de nuevo en un momento.",
            500 to "El servicio de IA no está disponible en este momento (código 500). Intenta más tarde.",
        ).forEach { (code, message) ->
            val server = serve(code)
            val result = rewrite(server)
            assertEquals(message, result.error)
            assertEquals(code, result.httpCode)
            assertEquals(1, server.requests.size)
        }
        // Content of two spaces counts as no usable text, and the result keeps code 200.
        val empty = serve(200, content = "  ")
        val blank = rewrite(empty)
        assertEquals(AiRewriteResult(false, error = "La IA respondió sin texto utilizable.", httpCode = 200), blank)
        assertEquals(1, empty.requests.size)

        // Binds a free port and closes it at once, so the connection is refused and the result
        // carries code 0.
        val closedPort = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val offline = rewrite("http://127.0.0.1:$closedPort/v1")
        assertEquals(0, offline.httpCode)
        assertTrue(offline.error, offline.error.startsWith("No se pudo conectar con la IA: "))
    }
}
