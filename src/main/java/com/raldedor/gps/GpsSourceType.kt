package com.raldedor.gps

/**
 * Merged data is always tagged GPS_TELEFONO or RECEPTOR_EXTERNO; DESCONOCIDO is the GpsData
 * default.
 */
enum class GpsSourceType {
    GPS_TELEFONO,      // GPS interno del celular
    RECEPTOR_EXTERNO,  // receptor GNSS externo (Garmin GLO 2 u otro) por Bluetooth
    DESCONOCIDO
}
