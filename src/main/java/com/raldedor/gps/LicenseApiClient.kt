/*
 * Talks to a license server over HTTP for three device actions: registering a trial, activating a
 * paid code and validating that code. Each public suspend function builds a JSON body, switches to
 * the IO dispatcher and sends the body through postJson. postJson returns the parsed reply, or
 * null on any failure. The caller then maps reply fields into a small result class, using defaults
 * for missing keys.
 */
package com.raldedor.gps

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LicenseApiClient {

    // The JVM system property raldedor.license.baseUrl, when set, points the client at another
    // server (e.g. stubs/LicenseStub.java on this machine); read on each call.
    private val BASE_URL: String get() = System.getProperty("raldedor.license.baseUrl") ?: "https://licencias.example"

    /**
     * Registro de prueba del dispositivo.
     * Retorna PruebaResultado con los días restantes calculados por el servidor,
     * o null si no hay respuesta o el servidor no la confirma.
     */
    suspend fun registrarPrueba(deviceId: String): PruebaResultado? = withContext(Dispatchers.IO) {
        val body = JSONObject().apply { put("device_id", deviceId) }
        val response = postJson("$BASE_URL/register_trial.php", body) ?: return@withContext null
        // Returns null both when there is no reply and when the server does not set ok to true, so
        // callers cannot tell a refusal from a network failure. A missing dias_restantes becomes
        // 10.
        if (!response.optBoolean("ok", false)) return@withContext null
        PruebaResultado(
            trialStart      = response.optString("trial_start", ""),
            diasRestantes   = response.optInt("dias_restantes", 10),
            pruebaVencida   = response.optBoolean("prueba_vencida", false)
        )
    }

    // Activación de licencia de pago
    suspend fun activar(codigo: String, deviceId: String): ActivarResultado? = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("license_code", codigo)
            put("device_id", deviceId)
        }
        val response = postJson("$BASE_URL/activar_licencia.php", body) ?: return@withContext null
        // Unlike the other two calls, a reply with ok false is still returned here, so the
        // server's mensaje can reach the caller. A generic message fills in when mensaje is
        // absent.
        ActivarResultado(
            ok         = response.optBoolean("ok", false),
            vencida    = response.optBoolean("vencida", false),
            expiresAt  = response.optNullableString("expires_at"),
            mensaje    = response.optString("mensaje", "Ocurrió un error inesperado. Intenta de nuevo.")
        )
    }

    //Validación de licencia de pago
    suspend fun validar(codigo: String, deviceId: String): ValidarResultado? = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("license_code", codigo)
            put("device_id", deviceId)
        }
        val response = postJson("$BASE_URL/validar_licencia.php", body) ?: return@withContext null
        // As in registrarPrueba, a reply with ok false is reported as null, the same as no reply
        // at all.
        if (!response.optBoolean("ok", false)) return@withContext null
        ValidarResultado(
            activa    = response.optBoolean("activa", false),
            vencida   = response.optBoolean("vencida", false),
            expiresAt = response.optNullableString("expires_at")
        )
    }

    data class PruebaResultado(
        val trialStart: String,
        val diasRestantes: Int,
        val pruebaVencida: Boolean
    )

    data class ActivarResultado(
        val ok: Boolean,
        val vencida: Boolean,
        val expiresAt: String?,
        val mensaje: String
    )

    data class ValidarResultado(
        val activa: Boolean,
        val vencida: Boolean,
        val expiresAt: String?
    )

    private fun postJson(urlString: String, body: JSONObject): JSONObject? {
        return try {
            val conn = URL(urlString).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                // Connecting and reading each get 15 seconds before a timeout exception ends in
                // the catch below.
                connectTimeout = 15000
                readTimeout = 15000
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Replies outside 2xx are read from errorStream, so a JSON error body is still parsed.
            // If that stream is null, the function returns null.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text   = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: return null
            JSONObject(text)
        } catch (e: Exception) {
            Log.e("LicenseApiClient", "Error llamando a $urlString: ${e.message}")
            null
        }
    }

    /**
     * Returns null for a key that is absent or holds JSON null. Otherwise it returns the key's
     * value as a string.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key) else null
}
