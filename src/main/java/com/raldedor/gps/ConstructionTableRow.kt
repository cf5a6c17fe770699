/*
 * Immutable row pairing a vertex number and its coordinates with distance, azimuth and interior
 * angle.
 */
package com.raldedor.gps

data class ConstructionTableRow(
    val vertex: Int,
    val latitude: Double,
    val longitude: Double,
    val distanceToNextM: Double,
    val azimuthToNextDeg: Double,
    val interiorAngleDeg: Double
)
