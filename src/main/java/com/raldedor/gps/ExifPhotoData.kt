/*
 * Photo metadata whose every field is nullable and defaults to null.
 */
package com.raldedor.gps

data class ExifPhotoData(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val timestamp: Long? = null
)
