/*
 * Shows how many waypoints, tracks, polygons, photos and projects are saved, and gives one export
 * button per entry of EXPORT_FORMATS. A click sets the shared exporting flag, which disables every
 * button, and shows "Exportando...". It then launches a coroutine that runs exportAllData on the
 * IO dispatcher, puts the returned text into status and clears the flag. The status line under the
 * buttons appears only once status is non-null.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Export buttons of DATOS: the format key exportAllData takes, and the button label.
private val EXPORT_FORMATS = listOf(
    "CSV" to "Exportar CSV",
    "KML" to "Exportar KML",
    "KMZ" to "Exportar KMZ",
    "GEOJSON" to "Exportar GeoJSON",
    "SHP" to "Exportar Shapefile (.zip)",
)

/**
 * DATOS: how much is saved, and one export button per format. Every button writes all waypoints,
 * tracks, polygons and geotagged photos to Descargas/RaldedorGPS (exportAllData) off the main
 * thread; the status line shows the path or the failure.
 */
@Composable
fun DatosPage(waypoints: List<Waypoint>, tracks: List<Track>, polygons: List<Polygon>, photos: List<Photo>, projects: List<Project>, onBack: () -> Unit) {
    val context = LocalContext.current
    // The scope belongs to this composition, so leaving the page cancels the launched coroutine
    // before status and exporting are updated.
    val scope = rememberCoroutineScope()
    // Null hides the status line at the bottom; otherwise it holds "Exportando..." or the text
    // returned by the last export.
    val status = remember { mutableStateOf<String?>(null) }
    // One flag for all buttons: while it is true, none of them can be clicked.
    val exporting = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("DATOS", HelpTexts.DATOS, onBack)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("DATOS GUARDADOS", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Waypoints: ${waypoints.size}")
                Text("Tracks: ${tracks.size}")
                Text("Polígonos: ${polygons.size}")
                Text("Fotos: ${photos.size} (georreferenciadas: ${DataExport.geoPhotos(photos).size})")
                Text("Proyectos: ${projects.size}")
            }
        }
        Spacer(Modifier.height(12.dp))
        // Buttons follow the list order, CSV first and Shapefile last; the first element of each
        // pair is the key handed to exportAllData.
        EXPORT_FORMATS.forEach { (format, label) ->
            OutlinedButton(
                onClick = {
                    exporting.value = true
                    status.value = "Exportando..."
                    scope.launch {
                        // The export runs off the main thread, and the assignment happens back in
                        // the composition's scope once it returns.
                        status.value = withContext(Dispatchers.IO) {
                            // The lists are the ones this composition received when the button was
                            // built.
                            exportAllData(context, format, waypoints, tracks, polygons, photos, projects)
                        }
                        exporting.value = false
                    }
                },
                enabled = !exporting.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text(label) }
        }
        status.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, fontSize = 12.sp)
        }
    }
}
