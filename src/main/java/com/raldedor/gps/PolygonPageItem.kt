/*
 * Lays out its pieces top to bottom in one Column, with fixed dp gaps between them. Only
 * polygons.size is used from the saved list, so this item shows the count but none of the saved
 * polygons. Every other argument goes unchanged to PolygonPageContent. The four State holders are
 * passed on without being read, so this composable never reads their values itself.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Header of the polygon page list: title, back button, in-progress polygon card and saved count.
@Composable
internal fun LazyItemScope.PolygonPageItem(
    onBack: () -> Unit,
    polygons: List<Polygon>,
    polygonInProgress: List<TrackPoint>,
    gps: GpsData,
    hasFix: Boolean,
    activeProjectName: String,
    onAddPoint: () -> Unit,
    cerrarPoligono: () -> Unit,
    canClose: Boolean,
    onCancel: () -> Unit,
    liveArea: Double,
    livePerimeter: Double,
    unitSystem: State<UnitSystem>,
    coordinateFormat: State<CoordinateFormat>,
    utmZoneOverride: State<Int?>,
    utmHemisphereOverride: State<Boolean?>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // SpaceBetween puts the title at the start and the help button at the end of the
        // full-width row, both centred vertically.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("ÁREA / POLÍGONO", style = MaterialTheme.typography.headlineMedium)
            HelpButton(HelpTexts.POLIGONO)
        }
        Spacer(Modifier.height(12.dp))
        // onBack is the click handler as given, so pressing the button does nothing beyond calling
        // it.
        Button(onClick = onBack) { Text("VOLVER") }
        Spacer(Modifier.height(16.dp))
        Card(Modifier.fillMaxWidth()) {
            // Arguments are positional, so the order must match PolygonPageContent. Swapping
            // liveArea/livePerimeter or onAddPoint/onCancel would still compile.
            PolygonPageContent(polygonInProgress, gps, hasFix, activeProjectName, onAddPoint, cerrarPoligono, canClose, onCancel, liveArea, livePerimeter, unitSystem, coordinateFormat, utmZoneOverride, utmHemisphereOverride)
        }
        Spacer(Modifier.height(16.dp))
        // The text uses the size of the list passed in, so an empty list shows "POLÍGONOS
        // GUARDADOS: 0".
        Text("POLÍGONOS GUARDADOS: ${polygons.size}", fontWeight = FontWeight.Bold)
        // This trailing 8 dp gap sits inside this item, below the count, so it also separates the
        // count from the list item that follows.
        Spacer(Modifier.height(8.dp))
    }
}
