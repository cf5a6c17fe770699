/*
 * Holds one track position; timestamp defaults to creation time.
 */
package com.raldedor.gps

data class TrackPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
    val timestamp: Long = System.currentTimeMillis()
)
