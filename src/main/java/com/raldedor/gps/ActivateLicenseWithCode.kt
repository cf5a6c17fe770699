/*
 * Runs license activation with the entered code, then stores the returned text in the message
 * state and clears the activating flag.
 */
package com.raldedor.gps

import android.content.Context

import androidx.compose.runtime.MutableState

// ─────────────────────────────────────────────────────────────────────────────
// 5. ACTIVAR LICENCIA
// ─────────────────────────────────────────────────────────────────────────────

suspend fun activateLicenseWithCode(
    context: Context,
    codigoIngresado: String,
    licenseActivationMessage: MutableState<String?>,
    licenseActivating: MutableState<Boolean>
) {
    val error = LicenseManager.activarConCodigo(context, codigoIngresado)
    licenseActivationMessage.value = error
    // This is set last, so the flag stays true for the whole suspended activation call.
    licenseActivating.value = false
}
