/*
 * Two composable overloads render track cards. The first is a live recording panel. It shows
 * distance, time and point count only while recording or paused, and always shows speed, GPS
 * status and the active project. Its buttons move the recording through TrackRecorder.start, pause
 * and resume, or hand off to the finalizarTrack callback. The second renders one saved track as a
 * collapsible entry. Expansion, rename, delete confirmation and export messages are all kept in
 * MutableState holders supplied by the caller, so the card writes track ids and text into them and
 * redraws from what they hold.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color

// ===============================
// TARJETA DE REGISTRO DE RECORRIDO
// ===============================
@Composable
fun TracksCardContent(
    trackStatus: TrackRecordingStatus,
    liveTrackPoints: List<TrackPoint>,
    gps: GpsData,
    activeProjectName: String?,
    finalizarTrack: () -> Unit,
    liveDistance: Double,
    elapsedSeconds: Long,
    unitSystem: State<UnitSystem>
,
    selectedActivityType: MutableState<String>,
    activityTypeOptions: List<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text("REGISTRO DE RECORRIDO", fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(6.dp))

        // The when is used as an expression, so it must cover every TrackRecordingStatus value; a
        // new status constant will not compile until it gets a label here.
        val statusText = when (trackStatus) {
            TrackRecordingStatus.RECORDING -> "● Grabando..."
            TrackRecordingStatus.PAUSED -> "❚❚ En pausa"
            TrackRecordingStatus.IDLE -> "Sin grabación activa"
        }

        Text(statusText, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(12.dp))

        // Datos de recorrido (solo si hay grabación activa/pausada)
        if (trackStatus != TrackRecordingStatus.IDLE) {
            // Distancia y tiempo en dos columnas.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reading unitSystem.value during composition ties this card to the unit setting,
                // so switching units recomposes it with the new formatting. Both cards in this row
                // take weight(1f), so they split the width equally.
                FixedInfoCard(
                    title = "DISTANCIA",
                    value = com.raldedor.gps.formatDistanceUnit(liveDistance, unitSystem.value),
                    unit = "",
                    modifier = Modifier.weight(1f)
                )

                FixedInfoCard(
                    title = "TIEMPO",
                    value = formatDuration(elapsedSeconds),
                    unit = "",
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(8.dp))

            // The count is simply the size of the liveTrackPoints list passed in on this
            // composition, not the number of points held by TrackRecorder.
            FixedInfoCard(
                title = "PUNTOS REGISTRADOS",
                value = liveTrackPoints.size.toString(),
                unit = "",
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(10.dp))
        }

        // Velocidad (siempre visible, también en IDLE)
        FixedInfoCard(
            title = "VELOCIDAD",
            value = com.raldedor.gps.formatSpeedUnit(gps.speedKmh, unitSystem.value),
            unit = speedUnitLabel(unitSystem.value),
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(10.dp))


        // gps.status is interpolated as-is, so its string form is what the user sees.
        Text("Estado GPS: ${gps.status}")


        // A null project name falls back to "ninguno" instead of printing "null".
        Text("Proyecto activo: ${activeProjectName ?: "ninguno"}", fontSize = 12.sp)

        Spacer(Modifier.height(10.dp))

        when (trackStatus) {

            TrackRecordingStatus.IDLE -> {

                // =========================
                // MENÚ TIPO DE ACTIVIDAD
                // =========================
                Text("Actividad: ${selectedActivityType.value}", fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))

                // Fila 1 (primeras 2 opciones)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The options are split across two rows: the first two go in row one and the
                    // rest in row two. Every button takes weight(1f), so with five options row one
                    // has two half-width buttons and row two has three third-width buttons. With
                    // two or fewer options, drop(2) leaves row two as an empty Row that still
                    // takes its spacing.
                    activityTypeOptions.take(2).forEach { t: String ->
                        val selected: Boolean = (t == selectedActivityType.value)
                        // Selection is plain string equality. If selectedActivityType holds a
                        // value not in the list, every button is outlined; if the list has
                        // duplicate strings, all copies are filled together.
                        if (selected) {
                            Button(
                                onClick = { selectedActivityType.value = t },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(t)
                            }
                        } else {
                            OutlinedButton(
                                onClick = { selectedActivityType.value = t },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(t)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(6.dp))

                // Fila 2 (resto de opciones)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This row applies the same selection logic as row one to everything after the
                    // first two options. Tapping any button just writes its label into
                    // selectedActivityType.
                    activityTypeOptions.drop(2).forEach { t: String ->
                        val selected: Boolean = (t == selectedActivityType.value)
                        if (selected) {
                            Button(
                                onClick = { selectedActivityType.value = t },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(t)
                            }
                        } else {
                            OutlinedButton(
                                onClick = { selectedActivityType.value = t },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(t)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Start is enabled only when both coordinates are non-null. If either is missing
                // the button stays disabled, so a recording cannot begin without a fix.
                val hasPosition: Boolean = (gps.latitude != null && gps.longitude != null)

                // TrackRecorder.start() is called with no arguments, so the chosen activity type
                // is not passed through this call.
                Button(
                    onClick = {
                        TrackRecorder.start()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = hasPosition
                ) {
                    Text("Empezar")
                }
            }

            // While recording, the user can pause or finish. finalizarTrack is passed directly as
            // the click handler, so finishing is entirely up to the caller.
            TrackRecordingStatus.RECORDING -> {
                Button(
                    onClick = { TrackRecorder.pause() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Pausar")
                }

                Spacer(Modifier.height(8.dp))

                Button(
                    onClick = finalizarTrack,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Finalizar")
                }
            }

            // The paused state offers resume in place of pause, but finishing uses the same
            // finalizarTrack callback as the recording state.
            TrackRecordingStatus.PAUSED -> {
                Button(
                    onClick = { TrackRecorder.resume() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Reanudar")
                }

                Spacer(Modifier.height(8.dp))

                Button(
                    onClick = finalizarTrack,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Finalizar")
                }
            }
        }
    }
}

/**
 * This overload draws one stored track. isTrackExpanded comes from the caller, so it must reflect
 * whether track.id is in expandedTrackIds; otherwise the toggle below adds or removes the wrong
 * way.
 */
@Composable
fun TracksCardContent(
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
                    // Tapping the header toggles the track's id in the set. For example, with {3,
                    // 7} and track 7 expanded, the tap yields {3}. Because the holder gets a new
                    // Set instead of being mutated, Compose sees the change.
                    val next =
                        if (isTrackExpanded) expandedTrackIds.value - track.id else expandedTrackIds.value + track.id
                    expandedTrackIds.value = next
                },
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.Companion.weight(1f)) {
                // The name has its own clickable. The inner handler takes the tap, so tapping the
                // name opens the route instead of toggling expansion.
                Text(
                    text = track.name,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.Companion.clickable { onViewRoute(track) }
                )
                if (!isTrackExpanded) {
                    // The collapsed summary reads like "<distance> · 340 pts. · <activity>". The
                    // activity part is left out when activityType is blank, and the distance is
                    // recomputed from the points on each composition.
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
                // Editing only records which track is being renamed and seeds editingText with its
                // current name, so an edit field starts from the existing text.
                TextButton(onClick = {
                    editingId.value = track.id
                    editingText.value = track.name
                }) {
                    Text("✎")
                }
                // The trash button only stores the id in deleteConfirmId; nothing is removed here.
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
            // A track with no endTime gets zero duration. With startTime 1000 and endTime 61999
            // the gap is 60999 ms, which integer division turns into 60 s, dropping the remainder.
            val elapsedMs = (track.endTime ?: track.startTime) - track.startTime
            Text(text = "Duración: ${formatDuration(elapsedMs / 1000)}")
            Text(text = "Puntos: ${track.points.size}")
            Text(text = "Inicio: ${formatTimestamp(track.startTime)}")
            // The project is matched by id. If no project matches, including when projectId is
            // null, the card shows "sin asignar".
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
        // toList() gives the export a separate list of points from the moment of the tap. Its
        // status string is stored under track.id, replacing any earlier message for that track.
        // Building a new Map with + lets the state holder notice the change.
        FeedbackOutlinedButton(
            onClick = {
                exportTrackFile(track.copy(points = track.points.toList()), context) {
                    exportStatusByTrack.value = exportStatusByTrack.value + (track.id to it)
                }
            },
            modifier = Modifier.Companion.fillMaxWidth(),
            label = { Text("Exportar ruta") }
        )
        // A status line appears only for tracks that have an export message in the map.
        exportStatusByTrack.value[track.id]?.let { status ->
            Spacer(Modifier.Companion.height(4.dp))
            Text(text = status, fontSize = 11.sp)
        }
    }
}
