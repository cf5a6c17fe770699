/*
 * Builds the tracks screen: a header card that drives the live recording, then one card per saved
 * track, with rename and delete dialogs drawn over them. Recording state comes from
 * TrackRecorder's status flow and the process-wide activity choice. The finish handler turns the
 * recorder's result into a new Track and passes it to onSave. Page-local state lives in remembered
 * MutableStates that are handed to TracksCardContent: the expanded ids, the id being renamed or
 * confirmed for deletion, and the export messages. The dialogs at the end open whenever editingId
 * or deleteConfirmId holds an id.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// The activity chosen for the next recording. It lives as long as the process, like TrackRecorder,
// so leaving the page while recording does not change the activity the track is saved with.
private val selectedActivityTypeState = mutableStateOf(TRACK_ACTIVITY_TYPES.first())

/**
 * Records a track with TrackRecorder (the recording card of TracksCardContent) and lists the saved
 * tracks with the track card. Saving, renaming and deleting go through AppShell's callbacks,
 * which persist the list.
 */
@Composable
fun TracksPage(
    gps: GpsData,
    tracks: List<Track>,
    liveTrackPoints: List<TrackPoint>,
    activeProjectId: Int?,
    onBack: () -> Unit,
    onSave: (Track) -> Unit,
    onViewRoute: (Track) -> Unit,
    onDelete: (Int) -> Unit,
    projects: List<Project>,
    help: @Composable () -> Unit,
    activityTypeOptions: List<String>,
) {
    val context = LocalContext.current
    val unitSystem = SettingsManager.unitSystem.collectAsState()
    val status by TrackRecorder.status.collectAsState()
    // Read on every recomposition. recordingElapsedSeconds makes it change once a second while
    // status is RECORDING.
    val elapsedSeconds = recordingElapsedSeconds(status)
    // Kept as the state object rather than its value, so the finish handler reads whatever
    // activity is selected at the moment it runs, not when recording began.
    val selectedActivityType = selectedActivityTypeState
    // These remembered states last only while the page stays in composition. Leaving and reopening
    // the page clears the message, the expansions and any pending dialog.
    val message = remember { mutableStateOf("") }
    val expandedTrackIds = remember { mutableStateOf(setOf<Int>()) }
    val editingId = remember { mutableStateOf<Int?>(null) }
    val editingText = remember { mutableStateOf("") }
    val deleteConfirmId = remember { mutableStateOf<Int?>(null) }
    val exportStatusByTrack = remember { mutableStateOf(mapOf<Int, String>()) }
    // Null when there is no active project, or when its id matches none of the listed projects.
    val activeProjectName = projects.firstOrNull { it.id == activeProjectId }?.name

    // Stops the recorder and stores its points as a new track. A recording with no points is
    // discarded, and a message is shown instead.
    val finalizarTrack = {
        val result = TrackRecorder.stop()
        if (result.points.isEmpty()) {
            message.value = "El recorrido no tiene puntos: no se guardó."
        } else {
            // One above the highest saved id rather than the list size. Saved ids 1, 2 and 5 give
            // 6, and an empty list gives 1. A deleted id is reused only if it was the highest.
            val id = (tracks.maxOfOrNull { it.id } ?: 0) + 1
            val name = "Track $id"
            // The track takes the active project, the GPS source and the selected activity as they
            // are at finish time.
            onSave(
                Track(
                    id = id,
                    name = name,
                    points = result.points,
                    startTime = result.startTime,
                    endTime = result.endTime,
                    projectId = activeProjectId,
                    source = sourceLabel(gps.source),
                    activityType = selectedActivityType.value
                )
            )
            message.value = "Track guardado: $name"
        }
    }

    // The header is one item and each saved track is one keyed item, so the whole page scrolls as
    // a single list.
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Column {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("TRACKS", style = MaterialTheme.typography.headlineMedium)
                    help()
                }
                Spacer(Modifier.height(8.dp))
                Button(onClick = onBack) { Text("← Menú") }
                Spacer(Modifier.height(12.dp))
                Card(Modifier.fillMaxWidth()) {
                    TracksCardContent(
                        status, liveTrackPoints, gps, activeProjectName, finalizarTrack,
                        trackDistanceMeters(liveTrackPoints), elapsedSeconds, unitSystem,
                        selectedActivityType, activityTypeOptions
                    )
                }
                if (message.value.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(message.value)
                }
                Spacer(Modifier.height(16.dp))
                Text("TRACKS GUARDADOS: ${tracks.size}", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
            }
        }
        // Keys must be unique because LazyColumn rejects repeated keys, so two tracks with the
        // same id cannot be listed. Keying by id keeps each card's state with its track when the
        // list changes.
        items(tracks, key = { it.id }) { track ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // Expansion is worked out here from the set, so replacing the set recomposes the
                // affected cards.
                TracksCardContent(
                    track.id in expandedTrackIds.value, track, projects, onViewRoute, context,
                    expandedTrackIds, unitSystem, editingId, editingText, deleteConfirmId,
                    exportStatusByTrack
                )
            }
        }
    }

    // Shown while editingId holds an id. Dismissing the dialog clears it, which closes it.
    editingId.value?.let { id ->
        RenameDialog("Renombrar track", editingText, { editingId.value = null }) {
            // Renaming saves a copy with the same id through onSave. If the id is no longer in
            // tracks, the dialog just closes.
            TextButton(onClick = {
                // A blank name renames nothing; either way editing ends.
                val newName = editingText.value.trim()
                val track = tracks.firstOrNull { it.id == id }
                if (track != null && newName.isNotBlank()) onSave(track.copy(name = newName))
                editingId.value = null
            }) { Text("Renombrar") }
        }
    }

    // If the track is gone, the dialog still opens with an empty name, and confirming still calls
    // onDelete with the id.
    deleteConfirmId.value?.let { id ->
        val track = tracks.firstOrNull { it.id == id }
        // The id leaves expandedTrackIds, so a later track that reuses the id starts collapsed.
        // The trailing lambda clears deleteConfirmId on dismissal.
        DeleteConfirmDialog("Eliminar track", track?.name ?: "", onConfirm = {
            onDelete(id)
            expandedTrackIds.value = expandedTrackIds.value - id
        }) { deleteConfirmId.value = null }
    }
}

/**
 * Seconds recorded so far, pauses left out (TrackRecorder.elapsedMillis). While recording, a tick
 * each second reads the clock again, so the shown time runs; paused or idle it stays.
 */
@Composable
internal fun recordingElapsedSeconds(status: TrackRecordingStatus): Long {
    // tick is only a key for the remember below. Its value is never shown.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on status: a change of status cancels the running loop. A status other than RECORDING
    // ends the loop at once, so ticks stop while paused or idle.
    LaunchedEffect(status) {
        while (status == TrackRecordingStatus.RECORDING) {
            delay(1000)
            tick++
        }
    }
    // Rereads the recorder's clock when status changes or a tick arrives. Integer division drops
    // the partial second, so 2999 ms gives 2.
    return remember(status, tick) { TrackRecorder.elapsedMillis(System.currentTimeMillis()) / 1000 }
}
