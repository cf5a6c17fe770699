/*
 * Wraps content in MaterialTheme with Material 3's default light color scheme, with no dark
 * variant.
 */
package com.raldedor.gps.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun RaldedorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(),
        content = content,
    )
}
