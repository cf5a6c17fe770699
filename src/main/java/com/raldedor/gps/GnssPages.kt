package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GpsPage(gps: GpsData, onBack: () -> Unit, onOpenRadar: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("GPS / GNSS", HelpTexts.GPS, onBack)
        Text("Estado: ${gps.status}")
    }
}

@Composable
fun RadarPage() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("RADAR", HelpTexts.RADAR, null)
    }
}

@Composable
fun BrujulaPage(gps: GpsData) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("BRÚJULA", HelpTexts.BRUJULA, null)
        Text("Estado: ${gps.status}")
    }
}
