package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("TRACKS")
        help()
        androidx.compose.material3.Button(onClick = onBack) { Text("← Menú") }
    }
}
