package com.raldedor.gps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Click handler of a waypoint card: adds or removes the waypoint's id in the expanded set.
 * isExpanded is captured at construction, so the caller rebuilds it when the state changes.
 */
internal class WaypointCardClick internal constructor(
    private val isExpanded: Boolean,
    private val wp: Waypoint,
    private val expandedIds: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned, rather than the old one changed, so the state registers it.
        expandedIds.value = if (isExpanded) expandedIds.value - wp.id else expandedIds.value + wp.id
    }
}

/**
 * Body of one waypoint card: the name with rename, delete and expand controls, then either a
 * one-line summary (collapsed) or every saved reading (expanded).
 */
@Composable
internal fun WaypointCardBody(
    isExpanded: Boolean,
    coords: CoordinateDisplay,
    wp: Waypoint,
    projects: List<Project>,
    editingId: MutableState<Int?>,
    editingText: MutableState<String>,
    deleteConfirmId: MutableState<Int?>,
    unitSystem: State<UnitSystem>,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = wp.name, fontWeight = FontWeight.Bold)
                // The summary shows only while collapsed, because the expanded view lists the same
                // coordinates.
                if (!isExpanded) {
                    Text(
                        text = "${coords.value1} · ${coords.value2}",
                        fontSize = 12.sp,
                        color = Color.Gray,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = {
                    editingId.value = wp.id
                    editingText.value = wp.name
                }) {
                    Text("✎")
                }
                // This only marks the waypoint for a delete confirmation; nothing is removed here.
                TextButton(onClick = { deleteConfirmId.value = wp.id }) {
                    Text("🗑")
                }
                Text(
                    text = if (isExpanded) "▲" else "▼",
                    modifier = Modifier.padding(start = 4.dp, end = 4.dp),
                )
            }
        }
        if (isExpanded) {
            Spacer(Modifier.height(6.dp))
            Text(text = "${coords.label1}: ${coords.value1}" + coords.zoneNote?.let { " ($it)" }.orEmpty())
            Text(text = "${coords.label2}: ${coords.value2}")
            Text(text = "Altitud: ${wp.altitude?.let { String.format(Locale.US, "%.1f m", it) } ?: "—"}")
            Text(text = "HDOP: ${wp.hdop?.let { String.format(Locale.US, "%.1f", it) } ?: "—"}")
            Text(text = "Satélites: ${wp.satellites?.toString() ?: "—"}")
            Text(text = "Fecha: ${formatTimestamp(wp.timestamp)}", fontSize = 12.sp)
            // A missing projectId, or an id with no matching project, shows as unassigned.
            val projectName = projects.find { it.id == wp.projectId }?.name ?: "sin asignar"
            Text(text = "Proyecto: $projectName", fontSize = 12.sp)
            if (wp.source.isNotBlank()) {
                Text(text = "Fuente: ${wp.source}", fontSize = 12.sp)
            }
        }
    }
}
