package com.raldedor.gps

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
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

/**
 * Card body for one track: a clickable header with name, summary, edit, delete and expand
 * controls, optional details, and route and export actions.
 */
@Composable
private fun TracksCardContent(
    isTrackExpanded: Boolean,
    track: Track,
    projects: List<Project>,
    onViewRoute: (Track) -> Unit,
    context: Context,
    expandedTrackIds: MutableState<Set<Int>>,
    unitSystem: State<UnitSystem>,
    editingId: MutableState<Int?>,
    editingText: MutableState<String>,
    deleteConfirmId: MutableState<Int?>,
    exportStatusByTrack: MutableState<Map<Int, String>>
) {
    Column(
        modifier = Modifier.Companion.padding(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.Companion
                .fillMaxWidth()
                .clickable {
                    // Tapping the header toggles this track's id in the set. Assigning a new set,
                    // rather than changing the old one, lets the state register the change.
                    val next =
                        if (isTrackExpanded) expandedTrackIds.value - track.id else expandedTrackIds.value + track.id
                    expandedTrackIds.value = next
                },
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Weight gives the text all the space left over, which keeps the buttons at the end of
            // the row.
            Column(modifier = Modifier.Companion.weight(1f)) {
                Text(
                    text = track.name,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.Companion.clickable { onViewRoute(track) }
                )
                // The one-line summary appears only while collapsed, because the expanded view
                // lists the same data.
                if (!isTrackExpanded) {
                    val summaryText = buildString {
                        append(
                            formatDistanceUnit(
                                trackDistanceMeters(track.points),
                                unitSystem.value
                            )
                        )
                        append(" · ")
                        append("${track.points.size} pts.")
                        if (track.activityType.isNotBlank()) {
                            append(" · ${track.activityType}")
                        }
                    }
                    Text(
                        text = summaryText,
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = {
                    editingId.value = track.id
                    editingText.value = track.name
                }) {
                    Text("✎")
                }
                // This only marks the track for a delete confirmation; nothing is removed here.
                TextButton(onClick = { deleteConfirmId.value = track.id }) {
                    Text("🗑")
                }
                Text(
                    text = if (isTrackExpanded) "▲" else "▼",
                    modifier = Modifier.Companion.padding(start = 4.dp, end = 4.dp)
                )
            }
        }
        if (isTrackExpanded) {
            Spacer(Modifier.Companion.height(6.dp))
            if (track.activityType.isNotBlank()) {
                Text(text = "Actividad: ${track.activityType}", fontSize = 12.sp)
            }
            Text(
                text = "Distancia: ${
                    formatDistanceUnit(
                        trackDistanceMeters(track.points),
                        unitSystem.value
                    )
                }"
            )
            // A track with no end time shows zero duration.
            val elapsedMs = (track.endTime ?: track.startTime) - track.startTime
            // Integer division drops partial seconds, so 90500 ms is shown as 90 s.
            Text(text = "Duración: ${formatDuration(elapsedMs / 1000)}")
            Text(text = "Puntos: ${track.points.size}")
            Text(text = "Inicio: ${formatTimestamp(track.startTime)}")
            // A missing projectId, or an id with no matching project, shows as unassigned.
            val projectName = projects.find { it.id == track.projectId }?.name ?: "sin asignar"
            Text(text = "Proyecto: $projectName", fontSize = 12.sp)
            if (track.source.isNotBlank()) {
                Text(text = "Fuente: ${track.source}", fontSize = 12.sp)
            }
        }
        Spacer(Modifier.Companion.height(8.dp))
        OutlinedButton(
            onClick = { onViewRoute(track) },
            modifier = Modifier.Companion.fillMaxWidth()
        ) {
            Text("Ver ruta")
        }
        Spacer(Modifier.Companion.height(6.dp))
        FeedbackOutlinedButton(
            onClick = {
                exportTrackFile(track.copy(points = track.points.toList()), context) {
                    // Writes a new map so the state registers the change. A later status for the
                    // same track replaces the earlier one.
                    exportStatusByTrack.value = exportStatusByTrack.value + (track.id to it)
                }
            },
            modifier = Modifier.Companion.fillMaxWidth(),
            label = { Text("Exportar ruta") }
        )
        exportStatusByTrack.value[track.id]?.let { status ->
            Spacer(Modifier.Companion.height(4.dp))
            Text(text = status, fontSize = 11.sp)
        }
    }
}
