package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun WaypointsPage(gps: GpsData, waypoints: MutableState<List<Waypoint>>, projects: List<Project>, activeProjectId: Int?, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        PageHeader("WAYPOINTS", HelpTexts.WAYPOINTS, onBack)
    }
}
