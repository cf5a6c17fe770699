/*
 * Builds the CONFIGURACIÓN page as one scrolling column. Each control reads a setting from a
 * StateFlow of SettingsManager or AiSettingsManager and writes back through that manager's setter,
 * so the shown value changes once the setter updates the flow. The UTM zone is the only field with
 * its own text state, because typed text may not yet be a valid zone. The logo card, the picker
 * and the delete dialog share the logo states created at the top, and logoVersion decides when the
 * bitmap is read again.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * CONFIGURACIÓN: display settings (SettingsManager), the AI service (AiSettingsManager), the
 * licence state and activation, and the report logo. Every change is stored at once.
 */
@Composable
fun ConfigPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // Collected with by, so any setter that changes a flow recomposes the page with the new
    // selection. Apart from the zone text, nothing is kept in a local copy.
    val format by SettingsManager.coordinateFormat.collectAsState()
    val datum by SettingsManager.datum.collectAsState()
    val zone by SettingsManager.utmZoneOverride.collectAsState()
    val hemisphere by SettingsManager.utmHemisphereOverride.collectAsState()
    val unit by SettingsManager.unitSystem.collectAsState()
    val layer by SettingsManager.mapLayer.collectAsState()
    val aiBaseUrl by AiSettingsManager.baseUrl.collectAsState()
    val aiKey by AiSettingsManager.apiKey.collectAsState()
    val aiModel by AiSettingsManager.model.collectAsState()
    // The zone field keeps what is typed; only a blank field or 1..60 reaches the setting.
    val zoneText = remember { mutableStateOf(zone?.toString() ?: "") }

    // A counter used only as a key: when its value changes, the remember that builds logoBitmap
    // reads the logo from BrandingManager again.
    val logoVersion = remember { mutableStateOf(0) }
    // These three states are shared by the picker, the logo card and the delete dialog: the
    // upload-in-progress flag, the dialog's visibility, and the last status message or null.
    val logoUploading = remember { mutableStateOf(false) }
    val logoDeleteConfirm = remember { mutableStateOf(false) }
    val logoStatus = remember { mutableStateOf<String?>(null) }
    // Keyed on logoVersion, the bitmap is read once per change rather than on every recomposition.
    val logoBitmap = remember(logoVersion.value) { BrandingManager.loadLogoBitmap(context) }
    val pickLogoLauncher = rememberLogoPicker(logoUploading, logoVersion, logoStatus)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("CONFIGURACIÓN", HelpTexts.CONFIGURACION, onBack)


        // Each ChoiceGroup writes the choice to storage on tap. The radio mark moves only when the
        // collected flow emits the new value.
        ChoiceGroup("FORMATO DE COORDENADAS", listOf(
            CoordinateFormat.DECIMAL to "Grados decimales",
            CoordinateFormat.DMS to "Grados, minutos y segundos (GMS)",
            CoordinateFormat.UTM to "UTM",
        ), format) { SettingsManager.setCoordinateFormat(context, it) }
        ChoiceGroup("DATUM", listOf(DatumLabel.WGS84 to "WGS84", DatumLabel.ITRF to "ITRF"), datum) {
            SettingsManager.setDatum(context, it)
        }
        Text("ZONA UTM", fontWeight = FontWeight.Bold)
        // Keeps only the first two digits typed and stores only a blank field or a zone in 1..60.
        // Typing "7a5" leaves "75" in the field and stores nothing, so the previous zone stays in
        // use. "0" also stores nothing, pasting "123" stores 12, and clearing the field stores
        // null, meaning automatic.
        OutlinedTextField(
            value = zoneText.value,
            onValueChange = { typed ->
                val digits = typed.filter { it.isDigit() }.take(2)
                zoneText.value = digits
                val n = digits.toIntOrNull()
                if (digits.isEmpty()) SettingsManager.setUtmZoneOverride(context, null)
                else if (n != null && n in 1..60) SettingsManager.setUtmZoneOverride(context, n)
            },
            label = { Text("Zona fija 1–60 (vacío = automática)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        // The warning depends on the typed text, not on the stored zone, so it shows exactly while
        // the field holds a value the setter was not given.
        val typedZone = zoneText.value.toIntOrNull()
        if (zoneText.value.isNotEmpty() && (typedZone == null || typedZone !in 1..60)) {
            Text("La zona debe estar entre 1 y 60.", fontSize = 12.sp)
        }
        // Shows the stored override, which can differ from the field after a refused entry.
        Text("Zona en uso: ${zone?.toString() ?: "automática"}", fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // The three options map to null for automatic, true for north and false for south.
        // ChoiceGroup compares with ==, so null is selectable like the others.
        ChoiceGroup("HEMISFERIO UTM", listOf(null to "Automático", true to "Norte (N)", false to "Sur (S)"), hemisphere) {
            SettingsManager.setUtmHemisphereOverride(context, it)
        }
        ChoiceGroup("SISTEMA DE UNIDADES", listOf(UnitSystem.METRICO to "Métrico", UnitSystem.IMPERIAL to "Imperial"), unit) {
            SettingsManager.setUnitSystem(context, it)
        }
        ChoiceGroup("CAPA DEL MAPA", listOf(
            MapLayer.CALLES to "Calles",
            MapLayer.SATELITE to "Satélite",
            MapLayer.TOPOGRAFICO to "Topográfico",
        ), layer) { SettingsManager.setMapLayer(context, it) }
        SettingsDivider()

        Text("ASISTENTE DE IA", fontWeight = FontWeight.Bold)
        Text("Servicio compatible con OpenAI (POST {URL base}/chat/completions).", fontSize = 12.sp)
        // The three AI fields write through on every keystroke, with no trimming or checking here.
        OutlinedTextField(
            value = aiBaseUrl, onValueChange = { AiSettingsManager.setBaseUrl(context, it) },
            label = { Text("URL base") }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        // PasswordVisualTransformation only masks the key on screen; the text passed to setApiKey
        // is what was typed.
        OutlinedTextField(
            value = aiKey, onValueChange = { AiSettingsManager.setApiKey(context, it) },
            label = { Text("Clave de API") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = aiModel, onValueChange = { AiSettingsManager.setModel(context, it) },
            label = { Text("Modelo") }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        // Evaluated again on every recomposition, which the collected AI fields trigger whenever
        // any of them changes.
        Text(if (AiSettingsManager.isConfigured()) "Asistente configurado." else "Asistente sin configurar.", fontSize = 12.sp)
        SettingsDivider()

        LicenseSection()
        SettingsDivider()

        Card(Modifier.fillMaxWidth()) {
            LogoSectionContent(logoBitmap, pickLogoLauncher, logoUploading, logoDeleteConfirm, logoStatus).invoke(this)
        }
    }

    // The dialog is placed outside the scrolling column and shows while logoDeleteConfirm is true.
    // Dismissing it only clears that flag.
    if (logoDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { logoDeleteConfirm.value = false },
            title = { Text("Eliminar logo") },
            text = { Text("¿Eliminar tu logo? Dejará de aparecer en los informes.") },
            confirmButton = { LogoDeleteAction(context, logoVersion, logoStatus, logoDeleteConfirm)() },
            dismissButton = { LogoCancelAction(logoDeleteConfirm)() }
        )
    }
}

/**
 * Gives the same 12 dp spacing above and below the line that separates the page's sections.
 */
@Composable
private fun SettingsDivider() {
    Spacer(Modifier.height(12.dp))
    HorizontalDivider()
    Spacer(Modifier.height(12.dp))
}

/** A titled group of radio rows; tapping a row's text selects it too. */
@Composable
private fun <T> ChoiceGroup(title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Text(title, fontWeight = FontWeight.Bold)
    // One row per option, in list order. The selection is found with ==, so if two options are
    // equal, both show as marked.
    options.forEach { (value, label) ->
        Row(
            Modifier.fillMaxWidth().selectable(selected = value == selected, role = Role.RadioButton) { onSelect(value) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With onClick = null the button only draws, so a tap on it falls through to the row's
            // selectable and onSelect runs once.
            RadioButton(selected = value == selected, onClick = null)
            Text(label)
        }
    }
    Spacer(Modifier.height(8.dp))
}
