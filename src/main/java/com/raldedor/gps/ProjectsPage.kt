package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ProjectsPage(
    gps: GpsData,
    projects: List<Project>,
    waypoints: List<Waypoint>,
    tracks: List<Track>,
    polygons: List<Polygon>,
    photos: List<Photo>,
    activeProjectId: Int?,
    onBack: () -> Unit,
    onSaveProject: (Project) -> Unit,
    onSetActive: (Int?) -> Unit,
    onDeleteProject: (Int) -> Unit,
    onSavePhoto: (Photo) -> Unit,
    onDeletePhoto: (Int) -> Unit,
    annotationSets: List<PhotoAnnotationSet>,
    help: @Composable () -> Unit,
    onSaveAnnotations: (PhotoAnnotationSet) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("PROYECTOS")
        help()
        androidx.compose.material3.Button(onClick = onBack) { Text("← Menú") }
    }
}
