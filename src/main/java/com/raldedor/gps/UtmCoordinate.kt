/*
 * Holds one UTM position: zone number, hemisphere flag, easting and northing.
 */
package com.raldedor.gps

data class UtmCoordinate(
    val zone: Int,
    val hemisphereNorth: Boolean,
    val easting: Double,
    val northing: Double
)
