/*
 * Renders the card body shown while a polygon is being captured. It shows the vertex count, the
 * live area and perimeter in the chosen unit system, and the current GPS position in the chosen
 * coordinate format. Below these are the add-point, close and cancel buttons. All data and
 * callbacks come from the caller, and the composable keeps no state of its own. It reads the
 * `.value` of its `State` parameters during composition, so a change to the unit system,
 * coordinate format or UTM overrides recomposes the card.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card content shown while a polygon is being captured. */
@Composable
internal fun ColumnScope.PolygonPageContent(
    polygonInProgress: List<TrackPoint>,
    gps: GpsData,
    hasFix: Boolean,
    activeProjectName: String?,
    onAddPoint: () -> Unit,
    cerrarPoligono: () -> Unit,
    canClose: Boolean,
    onCancel: () -> Unit,
    liveArea: Double,
    livePerimeter: Double,
    unitSystem: State<UnitSystem>,
    coordinateFormat: State<CoordinateFormat>,
    utmZoneOverride: State<Int?>,
    utmHemisphereOverride: State<Boolean?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
    ) {
        Text(
            text = "POLÍGONO EN CONSTRUCCIÓN",
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(12.dp))
        FixedInfoCard(
            "VÉRTICES",
            polygonInProgress.size.toString(),
            "",
            Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Both cards use `weight(1f)`, so they split the row width equally after the 8 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FixedInfoCard(
                "SUPERFICIE",
                formatAreaUnit(
                    liveArea,
                    unitSystem.value,
                ),
                "",
                Modifier.weight(1f),
            )
            FixedInfoCard(
                "PERÍMETRO",
                formatDistanceUnit(
                    livePerimeter,
                    unitSystem.value,
                ),
                "",
                Modifier.weight(1f),
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The zone and hemisphere overrides may be null and are passed through unchanged. Both
        // text lines below are built from this one result.
        val cd =
            coordinateDisplay(
                gps.latitude,
                gps.longitude,
                coordinateFormat.value,
                utmZoneOverride.value,
                utmHemisphereOverride.value,
            )
        Text(
            text =
                buildString {
                    append(cd.label1)
                    append(": ")
                    append(cd.value1)
                    // When `zoneNote` is null, `orEmpty` appends nothing; otherwise the note
                    // follows the first value in parentheses.
                    append(cd.zoneNote?.let { " ($it)" }.orEmpty())
                },
        )
        Text(
            text = "${cd.label2}: ${cd.value2}",
        )
        // The waiting hint is keyed to the same `hasFix` flag that is handed to the add-point
        // button below.
        if (!hasFix) {
            Text(
                text = "Esperando posición GNSS...",
                fontSize = 12.sp,
            )
        }
        // A null project name is shown as "ninguno".
        Text(
            text = "Proyecto activo: ${activeProjectName ?: "ninguno"}",
            fontSize = 12.sp,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // `hasFix` goes in as the third argument, so this button's third input tracks the position
        // fix.
        FeedbackButton(
            onAddPoint,
            Modifier.fillMaxWidth(),
            hasFix,
        ) {
            Text("Agregar punto")
        }
        Spacer(modifier = Modifier.height(8.dp))
        FeedbackButton(
            cerrarPoligono,
            Modifier.fillMaxWidth(),
            canClose,
        ) {
            Text("Cerrar polígono")
        }
        // The hint appears only when closing is not allowed and at least one point exists. With an
        // empty list, no hint shows. The three-point threshold in the text is not checked here;
        // `canClose` comes from the caller.
        if (!canClose && polygonInProgress.isNotEmpty()) {
            Text(
                text = "Se necesitan al menos 3 puntos para cerrar",
                fontSize = 12.sp,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Cancel is enabled only when `polygonInProgress` holds at least one point.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
            enabled = polygonInProgress.isNotEmpty(),
        ) {
            Text("Cancelar")
        }
    }
}
