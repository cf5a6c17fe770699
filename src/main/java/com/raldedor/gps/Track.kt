package com.raldedor.gps

/**
 * Datos de una grabación de track.
 */
data class Track(
    val id: Int,
    val name: String,
    val points: List<TrackPoint>,
    val startTime: Long,
    val endTime: Long? = null,
    val projectId: Int? = null,
    val source: String = "",
    val activityType: String = ""
)
