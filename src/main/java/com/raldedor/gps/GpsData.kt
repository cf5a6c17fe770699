/*
 * Holds one GNSS reading as an immutable value whose defaults describe a disconnected,
 * unknown-source state with every measurement null rather than zero.
 */
package com.raldedor.gps

data class GpsData(
    val connected: Boolean = false,
    val deviceName: String = "No conectado",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val speedKmh: Double? = null,
    val bearing: Double? = null,
    val satellites: Int? = null,
    val hdop: Double? = null,
    val accuracy: Float? = null,
    val fixQuality: Int? = null,
    val status: String = "GPS desconectado",
    val source: GpsSourceType = GpsSourceType.DESCONOCIDO
)
