/*
 * Rewrites a raw field note by sending it to a chat-completions HTTP endpoint and returns the
 * outcome as an AiRewriteResult instead of throwing. rewriteText switches to the IO dispatcher and
 * calls performRewriteRequest up to three times, retrying only when the server answers 503 and
 * waiting longer before each retry. performRewriteRequest builds a JSON payload from a fixed
 * Spanish system prompt and the user's text, posts it, and reads choices[0].message.content from a
 * 2xx reply. Other HTTP codes are turned into Spanish user-facing messages by friendlyError, and
 * exceptions become a failure result with httpCode 0.
 */
package com.raldedor.gps

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AiAssistant {

    /**
     * Counts every request, including the first, so there are at most two retries.
     */
    private const val MAX_ATTEMPTS = 3
    private const val BASE_BACKOFF_MS = 1_000L

    suspend fun rewriteText(
        baseUrl: String,
        apiKey: String,
        model: String,
        rawText: String
    ): AiRewriteResult = withContext(Dispatchers.IO) {
        // This starting value is replaced by the first attempt, because the loop always runs at
        // least once.
        var lastResult = AiRewriteResult(false, error = friendlyError(0, ""), httpCode = 0)

        for (attempt in 1..MAX_ATTEMPTS) {
            lastResult = performRewriteRequest(baseUrl, apiKey, model, rawText)

            if (lastResult.success) return@withContext lastResult

            // Solo se reintenta ante 503; cualquier otro código termina el ciclo.
            if (lastResult.httpCode != 503 || attempt >= MAX_ATTEMPTS) break

            // The delay doubles with each attempt: attempt 1 gives 1000 * (1 shl 0) = 1000 ms and
            // attempt 2 gives 1000 * (1 shl 1) = 2000 ms. Attempt 3 breaks out above before
            // reaching this line, so the worst case adds 3 s of waiting on top of the request
            // timeouts.
            val backoffMs = BASE_BACKOFF_MS * (1L shl (attempt - 1)) // 1s, 2s
            Log.w("AiAssistant", "IA devolvió 503 (intento $attempt de $MAX_ATTEMPTS) — reintentando en ${backoffMs}ms")
            // delay suspends the coroutine instead of blocking the IO thread, and it ends early if
            // the coroutine is cancelled.
            delay(backoffMs)
        }
        // After the loop this holds the last failure, either a non-503 result or the third 503.
        lastResult
    }

    private fun performRewriteRequest(
        baseUrl: String,
        apiKey: String,
        model: String,
        rawText: String
    ): AiRewriteResult {
        try {
            val endpoint = baseUrl.trim().trimEnd('/') + "/chat/completions"
            // The connection waits up to 20 s to connect and up to 30 s for each read; a timeout
            // throws and ends up in the catch below.
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $apiKey")
                doOutput = true
                connectTimeout = 20_000
                readTimeout = 30_000
            }

            val payload = JSONObject().apply {
                // If the model setting is blank, "gpt-4o-mini" is sent instead.
                put("model", model.ifBlank { "gpt-4o-mini" })
                put("messages", JSONArray().apply {
                    put(JSONObject().apply {
                        put("role", "system")
                        put(
                            "content",
                            "Eres un asistente de redacción técnica para informes de consultoría ambiental de campo " +
                                "(inspecciones de sitio, monitoreo, levantamientos). Vas a recibir una nota de campo cruda: " +
                                "puede venir dictada por voz (con errores de reconocimiento, sin puntuación, repeticiones o palabras " +
                                "sueltas) o escrita apurada, con faltas de ortografía. Tu trabajo es reescribirla en español técnico " +
                                "correcto: corrige ortografía, puntuación y gramática; separa el texto en oraciones u observaciones " +
                                "claras; usa terminología técnica adecuada cuando el término ya esté implícito en el texto " +
                                "(por ejemplo, ordena unidades y cifras de forma consistente); conserva TAL CUAL cualquier número, " +
                                "coordenada, fecha, nombre propio o nombre científico que aparezca en el texto original, sin corregirlos " +
                                "ni redondearlos salvo que sea un error ortográfico obvio de la misma palabra. " +
                                "REGLA ESTRICTA E INQUEBRANTABLE: no inventes, no agregues ni infieras ningún dato, cifra, especie, " +
                                "ubicación, causa, conclusión o recomendación que no esté explícitamente en el texto original — " +
                                "tu única tarea es mejorar la redacción de lo que la persona ya escribió o dictó, nunca agregar " +
                                "información nueva. Si el texto ya está claro y bien escrito, devuélvelo prácticamente igual, con " +
                                "como mucho ajustes menores. Responde ÚNICAMENTE con el texto reescrito, sin comentarios, encabezados, " +
                                "viñetas ni explicaciones adicionales."
                        )
                    })
                    put(JSONObject().apply {
                        put("role", "user")
                        put("content", rawText)
                    })
                })
                // A low temperature keeps the rewrite close to the input, in line with the system
                // prompt's rule against adding information.
                put("temperature", 0.3)
            }

            // The body is encoded as UTF-8 so Spanish accents reach the server intact; use closes
            // the stream once it is written.
            connection.outputStream.use { os ->
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the request and waits for the server's status line.
            val code = connection.responseCode
            if (code in 200..299) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                // Each step uses a safe call, so a missing choices array, first element or message
                // gives null instead of throwing. A missing content field becomes an empty string,
                // which the blank check below treats as a failure.
                val text = json.optJSONArray("choices")
                    ?.optJSONObject(0)
                    ?.optJSONObject("message")
                    ?.optString("content")
                    ?.trim()
                return if (!text.isNullOrBlank()) {
                    AiRewriteResult(true, text = text, httpCode = code)
                } else {
                    AiRewriteResult(false, error = "La IA respondió sin texto utilizable.", httpCode = code)
                }
            } else {
                // Si no se puede leer el cuerpo del error, se continúa con un texto vacío.
                val error = try {
                    // errorStream can be null when the server sends no body; that case also falls
                    // back to "".
                    connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                } catch (_: Exception) {
                    ""
                }
                Log.e("AiAssistant", "Error del servidor de IA (código $code): $error")
                // The raw error body is only logged; the message shown to the user depends only on
                // the HTTP code.
                return AiRewriteResult(false, error = friendlyError(code, error), httpCode = code)
            }
        } catch (e: Exception) {
            // This also catches malformed URLs and invalid JSON in a 2xx reply, not only network
            // errors.
            Log.e("AiAssistant", "Excepción al llamar al servicio de IA", e)
            return AiRewriteResult(
                false,
                error = "No se pudo conectar con la IA: ${e.message ?: "error desconocido"}",
                httpCode = 0
            )
        }
    }

    /**
     * The checks run in order, so 503 gets its own message before the general 500..599 branch. For
     * example, 502 gets the generic 5xx text with its code, and 404 falls through to the last
     * branch.
     */
    private fun friendlyError(httpCode: Int, errorBody: String): String {
        return when {
            // Servicio no disponible temporalmente.
            httpCode == 503 ->
                "No fue posible conectar con el servicio de IA en este momento. " +
                    "Intenta nuevamente en unos segundos."

            // Demasiadas peticiones seguidas.
            httpCode == 429 ->
                "El servicio de IA está recibiendo demasiadas solicitudes en este momento. " +
                    "Intenta de nuevo en un momento."

            // Problema de autenticación/configuración — el usuario puede revisar su clave.
            httpCode == 401 || httpCode == 403 ->
                "La IA rechazó la clave de API configurada. Revisa tu clave en CONFIGURACIÓN."

            // Cualquier otro error del lado del servidor (5xx genéricos).
            httpCode in 500..599 ->
                "El servicio de IA no está disponible en este momento (código $httpCode). Intenta más tarde."

            // Sin respuesta HTTP.
            httpCode == 0 ->
                "No fue posible conectar con el servicio de IA."

            // Cualquier otro código HTTP inesperado.
            else ->
                "El servicio de IA devolvió un error (código $httpCode). Revisa tu configuración en CONFIGURACIÓN."
        }
    }
}
