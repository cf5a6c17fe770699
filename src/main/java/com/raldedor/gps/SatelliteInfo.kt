package com.raldedor.gps

/**
 * Información individual de un satélite.
 * prn = Pseudo-Random Noise ID (ID del satélite).
 */
data class SatelliteInfo(
    val prn: Int,
    val elevation: Int? = null,
    val azimuth: Int? = null,
    val snr: Int? = null
)
