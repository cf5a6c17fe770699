/*
 * Fixed palette of three annotation colors, each mapped to a Compose Color for drawing.
 */
package com.raldedor.gps

import androidx.compose.ui.graphics.Color

enum class AnnotationColor {
    ROJO, AMARILLO, VERDE;

    fun toComposeColor(): Color =
        when (this) {
            ROJO -> Color(0xFFFF1A1A)
            AMARILLO -> Color(0xFFFFEB3B)
            VERDE -> Color(0xFF00E676)
        }
}
