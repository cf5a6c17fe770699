package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MapPage(gps: GpsData, waypoints: List<Waypoint>, tracks: List<Track>, polygons: List<Polygon>, focusTrackId: MutableState<Int?>) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        PageHeader("MAPA", HelpTexts.MAPA, null)
    }
}
