package com.raldedor.gps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reviews the route TrackRecorder is recording, before TRACKS saves it: distance, elapsed time,
 * points, average speed, and its first and last positions.
 */
@Composable
fun RutaPage(gps: GpsData, onBack: () -> Unit, onOpenTracks: () -> Unit) {
    val status by TrackRecorder.status.collectAsState()
    val points by TrackRecorder.points.collectAsState()
    val unitSystem = SettingsManager.unitSystem.collectAsState()
    val coordinateFormat = SettingsManager.coordinateFormat.collectAsState()
    val utmZoneOverride = SettingsManager.utmZoneOverride.collectAsState()
    val utmHemisphereOverride = SettingsManager.utmHemisphereOverride.collectAsState()
    val elapsedSeconds = recordingElapsedSeconds(status)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("RUTA", HelpTexts.RUTA, onBack)
        if (status == TrackRecordingStatus.IDLE) {
            Text("No hay ningún recorrido en grabación.", fontWeight = FontWeight.Bold)
            Text("Empieza uno en TRACKS para revisarlo aquí antes de guardarlo.", fontSize = 12.sp)
        } else {
            val distance = trackDistanceMeters(points)
            // No elapsed time yet gives no average speed ("—").
            val averageKmh = if (elapsedSeconds > 0) distance / elapsedSeconds * 3.6 else null
            Text(
                if (status == TrackRecordingStatus.RECORDING) "● Grabando..." else "❚❚ En pausa",
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                FixedInfoCard("DISTANCIA", formatDistanceUnit(distance, unitSystem.value), "", Modifier.weight(1f))
                FixedInfoCard("TIEMPO", formatDuration(elapsedSeconds), "", Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                FixedInfoCard("PUNTOS", points.size.toString(), "", Modifier.weight(1f))
                FixedInfoCard(
                    "VELOCIDAD MEDIA", formatSpeedUnit(averageKmh, unitSystem.value),
                    speedUnitLabel(unitSystem.value), Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(8.dp))
            RoutePointCard("INICIO", points.firstOrNull(), coordinateFormat, utmZoneOverride, utmHemisphereOverride)
            Spacer(Modifier.height(8.dp))
            RoutePointCard("ÚLTIMA POSICIÓN", points.lastOrNull(), coordinateFormat, utmZoneOverride, utmHemisphereOverride)
        }
        Spacer(Modifier.height(8.dp))
        Text("Estado GPS: ${gps.status}", fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onOpenTracks, modifier = Modifier.fillMaxWidth()) { Text("Ir a TRACKS") }
    }
}

/** A route point in the coordinate format setting, with its time; no point shows "—". */
@Composable
private fun RoutePointCard(
    title: String,
    point: TrackPoint?,
    coordinateFormat: State<CoordinateFormat>,
    utmZoneOverride: State<Int?>,
    utmHemisphereOverride: State<Boolean?>
) {
    val cd = coordinateDisplay(
        point?.latitude, point?.longitude, coordinateFormat.value,
        utmZoneOverride.value, utmHemisphereOverride.value
    )
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text("${cd.label1}: ${cd.value1}" + cd.zoneNote?.let { " ($it)" }.orEmpty())
            Text("${cd.label2}: ${cd.value2}")
            if (point != null) Text("Hora: ${formatTimestamp(point.timestamp)}", fontSize = 12.sp)
        }
    }
}
