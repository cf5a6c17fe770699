/*
 * A named latitude/longitude point with optional altitude, hdop and satellites. Its timestamp
 * defaults to the construction time in milliseconds.
 */
package com.raldedor.gps

data class Waypoint(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
    val hdop: Double? = null,
    val satellites: Int? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val projectId: Int? = null,
    val source: String = "",
)
