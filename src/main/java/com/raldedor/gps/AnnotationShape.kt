/*
 * Immutable record of one annotation; x2, y2 and text default to 0f and an empty string.
 */
package com.raldedor.gps

data class AnnotationShape(
    val id: Int,
    val type: AnnotationShapeType,
    val color: AnnotationColor,
    val x1: Float,
    val y1: Float,
    val x2: Float = 0f,
    val y2: Float = 0f,
    val text: String = ""
)
