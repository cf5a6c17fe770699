/*
 * Builds three Compose pages around satellite positioning. The first shows the fix and the
 * Bluetooth receiver controls. The second lists the satellites in view. The third combines the
 * phone's heading with the same sky plot. Live values come from collecting StateFlows in
 * SettingsManager, GarminGpsManager and GnssManager, so any change there recomposes the page,
 * while the fix itself arrives as the GpsData parameter. The compass page owns the only sensor
 * listener; it is registered in a DisposableEffect and removed when the page leaves composition.
 * The label functions at the end turn raw numbers (fix quality, HDOP, heading) into the Spanish
 * text the pages show.
 */
package com.raldedor.gps

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The GNSS state from GnssManager (phone or external receiver) and the external receiver's
 * Bluetooth connection: paired devices, connect and disconnect.
 */
@SuppressLint("MissingPermission")
@Composable
fun GpsPage(gps: GpsData, onBack: () -> Unit, onOpenRadar: () -> Unit) {
    // Collecting these flows makes the card recompose as soon as the user changes the coordinate
    // format, the zone or hemisphere override, or the unit system in settings.
    val format by SettingsManager.coordinateFormat.collectAsState()
    val zone by SettingsManager.utmZoneOverride.collectAsState()
    val hemisphere by SettingsManager.utmHemisphereOverride.collectAsState()
    val unit by SettingsManager.unitSystem.collectAsState()
    // This is the Bluetooth receiver's own state, read apart from gps. gps may come from the
    // phone, while this one drives the connect and disconnect section below.
    val receiver by GarminGpsManager.gpsData.collectAsState()
    // Bluetooth state and pairings change outside the app; "Actualizar lista" reads them again.
    var refresh by remember { mutableIntStateOf(0) }
    // coordinateDisplay turns the pair into two labelled values and an optional zone note,
    // following format and the two overrides. Its result is rebuilt on each recomposition.
    val coords = coordinateDisplay(gps.latitude, gps.longitude, format, zone, hemisphere)

    // The whole page scrolls, so the card and a long paired-device list fit on small screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("GPS / GNSS", HelpTexts.GPS, onBack)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Estado: ${gps.status}", fontWeight = FontWeight.Bold)
                Text("Fuente: ${sourceLabel(gps.source)}")
                Text("Dispositivo: ${gps.deviceName}")
                Text("Tipo de fix: ${fixTypeLabel(gps.fixQuality)}")
                Text("Satélites en uso: ${gps.satellites ?: "—"}")
                // Locale.US keeps the decimal separator a dot whatever the phone's language. A
                // null HDOP shows a dash as the number and "sin dato" as its rating.
                Text("HDOP: ${gps.hdop?.let { String.format(Locale.US, "%.1f", it) } ?: "—"} (${hdopQualityLabel(gps.hdop)})")
                Text("${coords.label1}: ${coords.value1}")
                Text("${coords.label2}: ${coords.value2}")
                coords.zoneNote?.let { Text(it) }
                Text("Altitud: ${gps.altitude?.let { String.format(Locale.US, "%.1f m", it) } ?: "—"}")
                Text("Velocidad: ${formatSpeedUnit(gps.speedKmh, unit)} ${speedUnitLabel(unit)}")
                Text("Precisión: ${gps.accuracy?.let { String.format(Locale.US, "± %.1f m", it) } ?: "—"}")
            }
        }
        Spacer(Modifier.height(8.dp))
        Button(onClick = onOpenRadar, modifier = Modifier.fillMaxWidth()) { Text("VER RADAR COMPLETO") }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))
        Text("Receptor externo (Bluetooth)", style = MaterialTheme.typography.titleMedium)
        Text("Receptor: ${receiver.status}")
        Spacer(Modifier.height(8.dp))
        // While connected, only the disconnect button is offered; the paired list is built only in
        // the disconnected branch.
        if (receiver.connected) {
            Text("Conectado a ${receiver.deviceName}")
            Button(onClick = { GarminGpsManager.disconnect() }) { Text("Desconectar") }
        } else {
            // Reading refresh here ties this block to the counter. Each press of "Actualizar
            // lista" recomposes it, so the enabled check and the paired list are fetched again
            // from GarminGpsManager.
            key(refresh) {
                if (!GarminGpsManager.isBluetoothEnabled()) {
                    Text("Bluetooth desactivado: actívalo en el teléfono para ver los dispositivos emparejados.")
                } else {
                    // An empty result shows the hint below, but forEach still runs and simply
                    // draws no rows.
                    val devices = GarminGpsManager.getPairedDevices()
                    if (devices.isEmpty()) {
                        Text("No hay dispositivos emparejados (o falta el permiso de Bluetooth). Empareja el receptor en los ajustes de Bluetooth del teléfono.")
                    }
                    devices.forEach { device ->
                        val name = try { device.name } catch (_: SecurityException) { null }
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(name ?: "Dispositivo sin nombre", fontWeight = FontWeight.Bold)
                                Text(device.address, fontSize = 12.sp)
                            }
                            // The page moves to the connected branch only when GarminGpsManager's
                            // gpsData reports connected, not when this button is pressed.
                            Button(onClick = { GarminGpsManager.connect(device) }) { Text("Conectar") }
                        }
                    }
                }
            }
            // Incrementing the counter is what makes the block above read the Bluetooth state
            // again.
            OutlinedButton(onClick = { refresh++ }) { Text("Actualizar lista") }
        }
    }
}

/** The satellites in view on the sky plot, with their count and one line each. */
@Composable
fun RadarPage() {
    // One flow feeds the count, the sky plot and the list, so all three come from the same
    // snapshot in each recomposition.
    val satellites by GnssManager.satellitesInView.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("RADAR", HelpTexts.RADAR, null)
        Text("Satélites en vista: ${satellites.size}", fontWeight = FontWeight.Bold)
        // An empty list still draws the sky plot below, with no satellites on it.
        if (satellites.isEmpty()) {
            // GnssManager's satellites in view come from the external receiver's GSV messages.
            Text("No hay satélites en vista. El radar muestra los satélites que informa el receptor externo; conéctalo en GPS / GNSS.")
        }
        Spacer(Modifier.height(8.dp))
        SatelliteSkyPlot(satellites, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // Strongest signal comes first. A missing SNR ranks as -1, so it sorts below any
        // non-negative value; for example, SNRs 42, null and 30 are listed as 42, 30 and then the
        // one without SNR.
        satellites.sortedByDescending { it.snr ?: -1 }.forEach { sat ->
            Text(
                "PRN ${sat.prn} · Elev ${sat.elevation ?: "—"}° · Az ${sat.azimuth ?: "—"}° · SNR ${sat.snr ?: "—"} dB",
                fontSize = 13.sp
            )
        }
    }
}

/**
 * The phone's heading from its rotation vector sensor (listened to only while the page is shown),
 * a compass, the radar beside it, and heading, speed and satellites below.
 */
@Composable
fun BrujulaPage(gps: GpsData) {
    val context = LocalContext.current
    val unit by SettingsManager.unitSystem.collectAsState()
    val satellites by GnssManager.satellitesInView.collectAsState()
    // The heading stays null until the first sensor event, so the Rumbo card shows a dash rather
    // than a false 0°, while the dial meanwhile uses 0.
    var heading by remember { mutableStateOf<Float?>(null) }
    // Remembered, so the service and sensor lookups happen once and the DisposableEffect keys stay
    // the same objects, which avoids re-registering on every recomposition.
    val sensorManager = remember { context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager }
    val rotationSensor = remember { sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) }

    // The effect runs again only if the manager or sensor instance changes. Each run registers a
    // new listener and disposes the previous one.
    DisposableEffect(sensorManager, rotationSensor) {
        val listener = object : SensorEventListener {
            // These buffers are reused on every event: getRotationMatrixFromVector fills the 3×3
            // matrix and getOrientation fills azimuth, pitch and roll, so no array is allocated
            // per reading.
            private val rotation = FloatArray(9)
            private val orientation = FloatArray(3)

            override fun onSensorChanged(event: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                // getOrientation writes the azimuth into orientation[0]. For example, -π/2 becomes
                // -90°, and (-90 + 360) % 360 = 270.
                SensorManager.getOrientation(rotation, orientation)
                // Azimuth in radians from -π to π, clockwise from north; shown as 0..360°.
                heading = ((Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0).toFloat()
            }

            // Accuracy changes are ignored; the heading is shown as the sensor reports it.
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // With no sensor manager or no rotation vector sensor, nothing is registered, heading
        // stays null and the note below is shown.
        if (sensorManager != null && rotationSensor != null) {
            sensorManager.registerListener(listener, rotationSensor, SensorManager.SENSOR_DELAY_UI)
        }
        // Unregistering stops sensor updates when the page leaves composition or a key changes.
        // The ?. skips this when there is no manager.
        onDispose { sensorManager?.unregisterListener(listener) }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("BRÚJULA", HelpTexts.BRUJULA, null)
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // Before the first reading the dial is drawn north-up.
            CompassDial(heading ?: 0f, Modifier.weight(1f))
            SatelliteSkyPlot(satellites, Modifier.weight(1f))
        }
        // A missing SensorManager also leaves rotationSensor null, so that case shows this same
        // message.
        if (rotationSensor == null) {
            Text("Este teléfono no tiene sensor de orientación: no se puede calcular el rumbo.")
        }
        Spacer(Modifier.height(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // roundToInt() % 360 folds values that round up to 360 back to 0; for example, 359.6
            // shows as 0°. cardinalPoint gets the unrounded value.
            FixedInfoCard("Rumbo", heading?.let { "${it.roundToInt() % 360}° ${cardinalPoint(it)}" } ?: "—", "", Modifier.fillMaxWidth())
            FixedInfoCard("Velocidad", formatSpeedUnit(gps.speedKmh, unit), speedUnitLabel(unit), Modifier.fillMaxWidth())
            // Satellites in use come from the fix and satellites in view from the satellite list,
            // so the two numbers can differ.
            FixedInfoCard("Satélites en uso / en vista", "${gps.satellites ?: "—"} / ${satellites.size}", "", Modifier.fillMaxWidth())
        }
    }
}

/**
 * A compass rose turned by the heading so that its N points to north, under a fixed needle that
 * shows where the top of the phone points.
 */
@Composable
private fun CompassDial(heading: Float, modifier: Modifier = Modifier) {
    val lineColor = MaterialTheme.colorScheme.onSurface
    // aspectRatio(1f) keeps the dial square, so the ring and the letters fit the shorter side.
    Box(modifier.aspectRatio(1f).semantics { contentDescription = "Brújula" }) {
        // The rose is rotated by minus the heading. When the phone points east (90°), the rose
        // turns 90° anticlockwise and its N lands on the left, where north is.
        Box(Modifier.fillMaxSize().rotate(-heading)) {
            Canvas(Modifier.fillMaxSize()) {
                // The radius is inset by 2 dp, so the ring's 2 dp stroke, which is centred on the
                // radius, stays inside the canvas.
                val r = size.minDimension / 2 - 2.dp.toPx()
                drawCircle(lineColor, r, center, style = Stroke(2.dp.toPx()))
                // This draws twelve ticks, one every 30°. Ticks on the four main directions (deg %
                // 90 == 0) start at 0.72 r, so they are longer than the others, which start at
                // 0.85 r.
                for (deg in 0 until 360 step 30) {
                    val a = Math.toRadians(deg.toDouble())
                    val inner = if (deg % 90 == 0) r * 0.72f else r * 0.85f
                    // Angles run clockwise from the top: x grows with sin and y shrinks with cos
                    // because screen y points down. For example, deg 90 gives a point straight to
                    // the right of centre.
                    drawLine(
                        lineColor,
                        Offset(center.x + inner * sin(a).toFloat(), center.y - inner * cos(a).toFloat()),
                        Offset(center.x + r * sin(a).toFloat(), center.y - r * cos(a).toFloat()),
                        strokeWidth = 1.5.dp.toPx()
                    )
                }
            }
            // The letters are inside the rotated Box, so they turn with the rose and N always
            // marks the ring's north.
            Text("N", Modifier.align(Alignment.TopCenter).padding(top = 14.dp), color = Color(0xFFE53935), fontWeight = FontWeight.Bold)
            Text("S", Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp))
            Text("E", Modifier.align(Alignment.CenterEnd).padding(end = 14.dp))
            Text("O", Modifier.align(Alignment.CenterStart).padding(start = 14.dp))
        }
        // This canvas is drawn outside the rotated Box, so the needle does not turn and keeps
        // pointing to the top of the phone.
        Canvas(Modifier.fillMaxSize()) {
            val r = size.minDimension / 2
            // The needle is a thin triangle from 0.6 r above centre down to a base 0.16 r wide at
            // the centre.
            val needle = Path().apply {
                moveTo(center.x, center.y - r * 0.6f)
                lineTo(center.x - r * 0.08f, center.y)
                lineTo(center.x + r * 0.08f, center.y)
                close()
            }
            drawPath(needle, Color(0xFFE53935))
            drawCircle(lineColor, r * 0.05f, center)
        }
    }
}

/**
 * The when covers every GpsSourceType, so adding an enum value won't compile until it gets a label
 * here.
 */
internal fun sourceLabel(source: GpsSourceType): String = when (source) {
    GpsSourceType.RECEPTOR_EXTERNO -> "Receptor externo"
    GpsSourceType.GPS_TELEFONO -> "GPS del teléfono"
    GpsSourceType.DESCONOCIDO -> "—"
}

/** The GGA fix quality indicator in words. */
private fun fixTypeLabel(quality: Int?): String = when (quality) {
    // A null value means no fix quality was reported. Values beyond 8 fall to the else branch and
    // keep their number visible; for example, 9 gives "Desconocido (9)".
    null -> "—"
    0 -> "Sin fix"
    1 -> "GPS autónomo"
    2 -> "DGPS (diferencial)"
    3 -> "PPS"
    4 -> "RTK fijo"
    5 -> "RTK flotante"
    6 -> "Estimado (navegación a estima)"
    7 -> "Entrada manual"
    8 -> "Simulación"
    else -> "Desconocido ($quality)"
}

/** The usual ratings of a dilution of precision value; lower is better. */
private fun hdopQualityLabel(hdop: Double?): String = when {
    // The bounds are checked from the lowest up, so each value takes the first band it fits. For
    // example, 1.5 is "Excelente" and 20.5 falls through to "Mala".
    hdop == null -> "sin dato"
    hdop <= 1.0 -> "Ideal"
    hdop <= 2.0 -> "Excelente"
    hdop <= 5.0 -> "Buena"
    hdop <= 10.0 -> "Moderada"
    hdop <= 20.0 -> "Regular"
    else -> "Mala"
}

/** One of the eight compass points for a heading in degrees (O = oeste). */
private fun cardinalPoint(degrees: Float): String =
    listOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")[(((degrees % 360f) + 360f + 22.5f) / 45f).toInt() % 8]
