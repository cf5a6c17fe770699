/*
 * Shows the licence state and takes an activation code. LicenseScreen wraps LicenseSection in a
 * scrolling page. LicenseSection builds its message from LicenseManager's StateFlows, so the text
 * changes as soon as the manager updates them. Activation runs in a coroutine tied to the
 * composition and shares two local states with activateLicenseWithCode: activating disables the
 * button and message carries the outcome. A renewal button appears only when the licence has
 * expired and a code is known.
 */
package com.raldedor.gps

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The only screen while the trial or the licence has run out. */
@Composable
fun LicenseScreen() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text("Raldedor GPS", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        LicenseSection()
    }
}

/** Licence state and activation, on the licence screen and in CONFIGURACION. */
@Composable
fun LicenseSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isPaid by LicenseManager.isPaid.collectAsState()
    val diasRestantes by LicenseManager.diasRestantesPrueba.collectAsState()
    val trialBlocked by LicenseManager.trialExpiredBlocking.collectAsState()
    val licenseBlocked by LicenseManager.licenseExpiredBlocking.collectAsState()
    val expiresAt by LicenseManager.licenseExpiresAt.collectAsState()
    val licenseCode by LicenseManager.licenseCode.collectAsState()
    // This local state survives recompositions but is lost when the section leaves composition.
    // The states are passed as MutableState so activateLicenseWithCode can write to them; nothing
    // in this section sets activating back to false.
    val codeInput = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val activating = remember { mutableStateOf(false) }

    Column {
        Text("LICENCIA", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // The order of the checks matters. An expired licence outranks isPaid, and a paid licence
        // outranks the trial, so if licenseBlocked and isPaid are both true, the expiry message is
        // shown.
        val state = when {
            licenseBlocked -> "Tu licencia venció${expiresAt?.let { " el $it" } ?: ""}. Renuévala para seguir usando la app."
            isPaid -> "Licencia activa${expiresAt?.let { " hasta el $it" } ?: ""}."
            trialBlocked -> "El periodo de prueba de 10 días terminó. Ingresa tu código de licencia."
            else -> "Periodo de prueba: $diasRestantes días restantes."
        }
        Text(state)
        licenseCode?.let { Text("Código: $it", fontSize = 12.sp) }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = codeInput.value,
            onValueChange = { codeInput.value = it },
            label = { Text("Código de licencia") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // The button stays disabled while activating is true, so a second tap can't start a
        // parallel activation once the page has recomposed.
        Button(
            onClick = {
                activating.value = true
                scope.launch { activateLicenseWithCode(context, codeInput.value, message, activating) }
            },
            enabled = !activating.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (activating.value) "Activando..." else "Activar") }
        message.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, fontSize = 12.sp)
        }
        // licenseCode is a delegated property, so Kotlin can't smart-cast it. Copying it to a
        // local val lets the null check carry into the click lambda.
        val code = licenseCode
        if (licenseBlocked && code != null) {
            Spacer(Modifier.height(8.dp))
            // This button appears only for an expired licence that already has a code; the
            // trial-expired state gets only the code field.
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(LicenseManager.renewalUrl(code)))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Renovar licencia") }
        }
    }
}
