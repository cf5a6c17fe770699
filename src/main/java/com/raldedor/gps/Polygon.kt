/*
 * Holds a named polygon as an ordered list of points, optionally tied to a project.
 */
package com.raldedor.gps

data class Polygon(
    val id: Int,
    val name: String,
    val points: List<TrackPoint>,
    val createdAt: Long = System.currentTimeMillis(),
    val projectId: Int? = null,
    // Origen del polígono.
    val source: String = ""
)
