package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RutaPage(gps: GpsData, onBack: () -> Unit, onOpenTracks: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        PageHeader("RUTA", HelpTexts.RUTA, onBack)
    }
}
