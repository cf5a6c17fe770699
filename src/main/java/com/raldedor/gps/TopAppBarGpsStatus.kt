/*
 * Shows a GPS connection marker in a top app bar row: a filled dot when connected and a hollow dot
 * otherwise, padded at the end.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────────────────────
// 8. COMPOSABLES AUXILIARES
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun RowScope.TopAppBarGpsStatus(gps: State<GpsData>) {
    // Reading gps.value here makes the text recompose whenever the GPS state changes.
    Text(
        text     = if (gps.value.connected) "● GPS" else "○ GPS",
        modifier = Modifier.padding(end = 12.dp)
    )
}
