package com.raldedor.gps

import android.content.Context
import android.provider.Settings
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gestiona el acceso a la app.
 *
 * La app es gratis durante 10 días (periodo de prueba). Después de ese
 * tiempo requiere una licencia validada por el servidor.
 *
 * Los días restantes se calculan con la fecha de inicio de prueba que
 * devuelve el servidor y con el primer arranque local, y se toma el MÍNIMO
 * de ambos (el más restrictivo gana).
 *
 * El código de licencia se guarda localmente para validarlo con el servidor
 * en cada sincronización, junto con su fecha de vencimiento y si está vencida.
 */
object LicenseManager {

    /**
     * These keys name values already stored on the device. Renaming one loses the saved state.
     */
    private const val PREFS_NAME = "raldedor_gps_license"
    private const val KEY_IS_PAID = "is_paid"
    private const val KEY_LICENSE_CODE = "license_code"
    private const val KEY_LICENSE_EXPIRES_AT = "license_expires_at"
    private const val KEY_LICENSE_EXPIRED_BLOCKING = "license_expired_blocking"
    private const val KEY_TRIAL_START = "trial_start"
    private const val KEY_LOCAL_FIRST_RUN = "local_first_run_millis"
    private const val KEY_FALLBACK_DEVICE_ID = "fallback_device_id"

    private const val DIAS_PRUEBA_POR_DEFECTO = 10

    private val _isPaid = MutableStateFlow(false)
    val isPaid: StateFlow<Boolean> = _isPaid.asStateFlow()

    private val _licenseCode = MutableStateFlow<String?>(null)
    val licenseCode: StateFlow<String?> = _licenseCode.asStateFlow()

    /**
     * The full trial is shown until load reads the stored state.
     */
    private val _diasRestantesPrueba = MutableStateFlow(DIAS_PRUEBA_POR_DEFECTO)
    val diasRestantesPrueba: StateFlow<Int> = _diasRestantesPrueba.asStateFlow()

    /** True si se agotó la prueba y todavía no hay licencia pagada activa. */
    private val _trialExpiredBlocking = MutableStateFlow(false)
    val trialExpiredBlocking: StateFlow<Boolean> = _trialExpiredBlocking.asStateFlow()

    private val _licenseExpiresAt = MutableStateFlow<String?>(null)
    val licenseExpiresAt: StateFlow<String?> = _licenseExpiresAt.asStateFlow()

    /** True si la licencia ingresada está vencida. */
    private val _licenseExpiredBlocking = MutableStateFlow(false)
    val licenseExpiredBlocking: StateFlow<Boolean> = _licenseExpiredBlocking.asStateFlow()

    private val _syncing = MutableStateFlow(false)
    val syncing = _syncing.asStateFlow()

    private var loaded = false

    fun load(context: Context) {
        // The flag is set before the try block, so a load that throws is not retried. Later calls
        // do nothing, even with a different context.
        if (loaded) return
        loaded = true
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            _isPaid.value = prefs.getBoolean(KEY_IS_PAID, false)
            _licenseCode.value = prefs.getString(KEY_LICENSE_CODE, null)
            _licenseExpiresAt.value = prefs.getString(KEY_LICENSE_EXPIRES_AT, null)
            _licenseExpiredBlocking.value = prefs.getBoolean(KEY_LICENSE_EXPIRED_BLOCKING, false)

            // Siempre anotar el primer arranque real en el teléfono, aunque
            // el servidor después se encargue del conteo oficial.
            var localFirstRun = prefs.getLong(KEY_LOCAL_FIRST_RUN, 0L)
            // Zero means no first run has been recorded yet. The value is written only once, so
            // later loads keep measuring from the same moment.
            if (localFirstRun == 0L) {
                localFirstRun = System.currentTimeMillis()
                prefs.edit().putLong(KEY_LOCAL_FIRST_RUN, localFirstRun).apply()
            }
            val diasDesdeLocal = diasRestantesDesdeMillis(localFirstRun)

            // Mientras no haya confirmación del servidor, se usa el caché
            // de la última respuesta y el conteo local como respaldo.
            val cachedTrialStart = prefs.getString(KEY_TRIAL_START, null)
            // With no cached server start, the full default is used here, so the local count alone
            // decides the minimum below.
            val diasServidorCacheados = if (cachedTrialStart != null) {
                diasRestantesDesde(cachedTrialStart)
            } else {
                DIAS_PRUEBA_POR_DEFECTO
            }
            // Whichever source reports fewer days wins. For example, 8 from the cached server
            // start and 6 locally gives 6.
            val diasRestantes = minOf(diasServidorCacheados, diasDesdeLocal)
            _diasRestantesPrueba.value = diasRestantes
            // Blocking applies only when there is no paid licence and no trial days are left.
            _trialExpiredBlocking.value = !_isPaid.value && diasRestantes <= 0
        } catch (_: Exception) {
            // Esto nunca debe tumbar el arranque de la app.
        }
    }

    /** Identificador estable y único del equipo, para contar la prueba. */
    fun deviceId(context: Context): String {
        try {
            val androidId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
            // The prefix marks where the identifier came from, so it can never match a value from
            // the UUID fallback.
            if (!androidId.isNullOrBlank()) return "AID-$androidId"
        } catch (_: Exception) {
            // Se cae al respaldo de abajo si ANDROID_ID no está disponible.
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val guardado = prefs.getString(KEY_FALLBACK_DEVICE_ID, null)
        // The generated fallback is stored, so later calls return the same identifier.
        if (guardado != null) return guardado
        val nuevo = "UUID-" + UUID.randomUUID().toString()
        prefs.edit().putString(KEY_FALLBACK_DEVICE_ID, nuevo).apply()
        return nuevo
    }

    /**
     * Sincroniza el estado con el servidor: valida la licencia guardada o,
     * si no hay ninguna, registra el equipo para la prueba.
     */
    suspend fun sync(context: Context) {
        _syncing.value = true
        try {
            val deviceId = deviceId(context)
            val codigo = _licenseCode.value
            if (!codigo.isNullOrBlank()) {
                val resultado = LicenseApiClient.validar(codigo, deviceId)
                // A null result leaves the cached state unchanged, so an offline sync keeps the
                // last known licence status.
                if (resultado != null) {
                    _isPaid.value = resultado.activa
                    persistIsPaid(context, resultado.activa)
                    _licenseExpiresAt.value = resultado.expiresAt
                    persistLicenseExpiresAt(context, resultado.expiresAt)
                    _licenseExpiredBlocking.value = resultado.vencida
                    persistLicenseExpiredBlocking(context, resultado.vencida)
                    // An active licence clears the trial block. An inactive result does not turn
                    // it back on here.
                    if (resultado.activa) {
                        _trialExpiredBlocking.value = false
                    }
                }
            } else {
                val resultado = LicenseApiClient.registrarPrueba(deviceId)
                if (resultado != null) {
                    // A blank start is ignored by persistTrialStart, which keeps the previously
                    // cached value.
                    persistTrialStart(context, resultado.trialStart)
                    val diasServidor = resultado.diasRestantes
                    // If no first run is stored, this counts from now, which gives the full trial
                    // locally.
                    val diasLocal = diasRestantesDesdeMillis(localFirstRunMillis(context))
                    val diasRestantes = minOf(diasServidor, diasLocal)
                    _diasRestantesPrueba.value = diasRestantes
                    _trialExpiredBlocking.value = !_isPaid.value && diasRestantes <= 0
                }
            }
        } finally {
            // This resets even if a server call throws, so syncing never stays true after the call
            // ends.
            _syncing.value = false
        }
    }

    /**
     * Activa una licencia ingresada por el usuario.
     *
     * @return mensaje para mostrar al usuario.
     */
    suspend fun activarConCodigo(context: Context, codigoIngresado: String): String? {
        // The code is normalised before it is sent and stored, so differences in spacing or letter
        // case give the same code.
        val codigo = codigoIngresado.trim().uppercase()
        if (codigo.isBlank()) {
            return "Ingresa el código de licencia que recibiste al comprar."
        }
        val deviceId = deviceId(context)
        val resultado = LicenseApiClient.activar(codigo, deviceId)
            ?: return "No fue posible conectar con el servidor de licencias. Revisa tu conexión a internet e intenta de nuevo."

        if (resultado.ok) {
            _licenseCode.value = codigo
            _isPaid.value = true
            _trialExpiredBlocking.value = false
            _licenseExpiredBlocking.value = false
            _licenseExpiresAt.value = resultado.expiresAt
            persistLicenseCode(context, codigo)
            persistIsPaid(context, true)
            persistLicenseExpiresAt(context, resultado.expiresAt)
            persistLicenseExpiredBlocking(context, false)
        } else if (resultado.vencida) {
            _licenseCode.value = codigo
            _licenseExpiresAt.value = resultado.expiresAt
            _licenseExpiredBlocking.value = true
            persistLicenseCode(context, codigo)
            persistLicenseExpiresAt(context, resultado.expiresAt)
            persistLicenseExpiredBlocking(context, true)
        }
        // When neither branch applies, nothing is stored and only the server message is returned.
        return resultado.mensaje
    }

    /** Dirección para renovar la licencia indicada. */
    fun renewalUrl(codigo: String): String =
        "https://renovacion.example/renovar_preferencia.php?codigo=" +
            URLEncoder.encode(codigo, "UTF-8")

    private fun persistIsPaid(context: Context, paid: Boolean) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_IS_PAID, paid).apply()
        } catch (_: Exception) { }
    }

    private fun persistLicenseCode(context: Context, codigo: String) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LICENSE_CODE, codigo).apply()
        } catch (_: Exception) { }
    }

    private fun persistLicenseExpiresAt(context: Context, expiresAt: String?) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LICENSE_EXPIRES_AT, expiresAt).apply()
        } catch (_: Exception) { }
    }

    private fun persistLicenseExpiredBlocking(context: Context, vencida: Boolean) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_LICENSE_EXPIRED_BLOCKING, vencida).apply()
        } catch (_: Exception) { }
    }

    private fun persistTrialStart(context: Context, trialStartIso: String) {
        if (trialStartIso.isBlank()) return
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_TRIAL_START, trialStartIso).apply()
        } catch (_: Exception) { }
    }

    private fun localFirstRunMillis(context: Context): Long = try {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored zero is treated as missing and replaced by now.
        prefs.getLong(KEY_LOCAL_FIRST_RUN, 0L).takeIf { it != 0L } ?: System.currentTimeMillis()
    } catch (_: Exception) {
        System.currentTimeMillis()
    }

    private fun diasRestantesDesde(trialStartIso: String): Int = try {
        // Locale.US keeps parsing independent of the device locale. A null or unparsable date
        // gives the full default.
        val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val fecha = formato.parse(trialStartIso)
        if (fecha != null) diasRestantesDesdeMillis(fecha.time) else DIAS_PRUEBA_POR_DEFECTO
    } catch (_: Exception) {
        DIAS_PRUEBA_POR_DEFECTO
    }

    private fun diasRestantesDesdeMillis(inicioMillis: Long): Int {
        val transcurridos = System.currentTimeMillis() - inicioMillis
        // Integer division drops partial days. For example, 3.9 days elapsed counts as 3 used.
        val diasUsados = (transcurridos / (24L * 60 * 60 * 1000)).toInt()
        // The result is clamped to the range 0 to 10. For example, 15 days used gives 0, and a
        // clock set before the start gives 10 rather than more.
        return (DIAS_PRUEBA_POR_DEFECTO - diasUsados).coerceIn(0, DIAS_PRUEBA_POR_DEFECTO)
    }
}
