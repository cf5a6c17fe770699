package com.raldedor.gps

/**
 * A photo stored in the app's photos folder (see PhotoFileManager) and listed by PhotoStorage.
 * Position readings stay null when unknown; timestamp defaults to creation time in epoch
 * milliseconds.
 */
data class Photo(
    val id: Int,
    val fileName: String,
    val title: String = "",
    val description: String = "",
    val observaciones: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val hdop: Double? = null,
    val satellites: Int? = null,
    // How the position was obtained, e.g. "EXIF" for gallery imports with GPS tags.
    val captureMethod: String = "",
    // Where the image came from, e.g. "Galería" for gallery imports.
    val source: String = "",
    // Origin of the GPS reading, e.g. "EXIF"; empty when the photo has no position.
    val gpsOrigin: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val projectId: Int? = null,
    val waypointId: Int? = null,
    val trackId: Int? = null,
    // Display name of the picked file; empty for camera captures.
    val originalFileName: String = "",
    val includeInReport: Boolean = true,
)
