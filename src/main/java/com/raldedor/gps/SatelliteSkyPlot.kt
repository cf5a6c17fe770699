package com.raldedor.gps

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/** Room left around the horizon ring for the cardinal letters. */
private val LABEL_MARGIN = 14.dp

/**
 * Sky plot of the satellites in view: the centre is the zenith and the outer ring the horizon, so
 * the distance from the centre grows as the elevation falls; the angle is the azimuth, clockwise
 * from north at the top. Each dot's colour and size follow its SNR. Satellites without elevation
 * or azimuth can't be placed and are left out of the plot.
 */
@Composable
fun SatelliteSkyPlot(satellites: List<SatelliteInfo>, modifier: Modifier = Modifier) {
    val ringColor = MaterialTheme.colorScheme.outline
    BoxWithConstraints(
        modifier.aspectRatio(1f).semantics { contentDescription = "Radar de satélites" }
    ) {
        val side = min(maxWidth, maxHeight)
        val radius = side / 2 - LABEL_MARGIN
        Canvas(Modifier.fillMaxSize()) {
            val r = radius.toPx()
            // Horizon, 30° and 60° of elevation.
            listOf(0, 30, 60).forEach { elevation ->
                drawCircle(ringColor, r * (90 - elevation) / 90f, center, style = Stroke(1.dp.toPx()))
            }
            drawLine(ringColor, Offset(center.x, center.y - r), Offset(center.x, center.y + r))
            drawLine(ringColor, Offset(center.x - r, center.y), Offset(center.x + r, center.y))
        }
        Text("N", Modifier.align(Alignment.TopCenter), fontSize = 11.sp)
        Text("S", Modifier.align(Alignment.BottomCenter), fontSize = 11.sp)
        Text("E", Modifier.align(Alignment.CenterEnd), fontSize = 11.sp)
        Text("O", Modifier.align(Alignment.CenterStart), fontSize = 11.sp)
        satellites.forEach { sat ->
            val elevation = sat.elevation ?: return@forEach
            val azimuth = sat.azimuth ?: return@forEach
            val dot = satelliteDotSize(sat.snr)
            val distance = radius * ((90 - elevation.coerceIn(0, 90)) / 90f)
            val angle = Math.toRadians(azimuth.toDouble())
            val x = side / 2 + distance * sin(angle).toFloat()
            val y = side / 2 - distance * cos(angle).toFloat()
            Box(
                Modifier.offset(x - dot / 2, y - dot / 2).size(dot)
                    .background(snrColor(sat.snr), CircleShape)
                    .semantics { contentDescription = "Satélite PRN ${sat.prn}" }
            )
            Text("${sat.prn}", Modifier.offset(x + dot / 2, y - dot), fontSize = 9.sp)
        }
    }
}

/** No SNR (or 0: not tracked) is grey; then red, orange, yellow and green from weak to strong. */
private fun snrColor(snr: Int?): Color = when {
    snr == null || snr <= 0 -> Color(0xFF9E9E9E)
    snr < 20 -> Color(0xFFE53935)
    snr < 30 -> Color(0xFFFB8C00)
    snr < 40 -> Color(0xFFFDD835)
    else -> Color(0xFF43A047)
}

/** From 6 dp without a signal up to 14 dp at 50 dB or more. */
private fun satelliteDotSize(snr: Int?): Dp = 6.dp + 8.dp * ((snr ?: 0).coerceIn(0, 50) / 50f)
