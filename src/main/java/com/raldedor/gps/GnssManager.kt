package com.raldedor.gps

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Single position source for the app: merges the Garmin and phone feeds into gpsData.
 */
object GnssManager {
    private val _gpsData = MutableStateFlow(GpsData())
    val gpsData: StateFlow<GpsData> = _gpsData.asStateFlow()
    /**
     * Satellites come from Garmin even while the phone is the source.
     */
    val satellitesInView = GarminGpsManager.satellitesInView
    private var started = false

    fun start(context: Context) {
        // Repeat calls return here, so each loop launches once; nothing resets the flag.
        if (started) return
        started = true

        // Fusiona los datos: si Garmin está conectado, usa Garmin; si no, usa el teléfono.
        CoroutineScope(Dispatchers.Default).launch {
            // Garmin wins whenever connected, whatever the phone reports; source is set here.
            combine(
                GarminGpsManager.gpsData,
                AndroidLocationProvider.gpsData
            ) { garmin, phone ->
                if (garmin.connected) {
                    garmin.copy(source = GpsSourceType.RECEPTOR_EXTERNO)
                } else {
                    phone.copy(source = GpsSourceType.GPS_TELEFONO)
                }
            }.collect { combined ->
                _gpsData.value = combined
            }
        }

        // Control automático: el GPS del teléfono se enciende sólo cuando Garmin
        // se desconecta, y se apaga cuando Garmin vuelve a conectarse.
        CoroutineScope(Dispatchers.Default).launch {
            // Polls every 3 s, so the phone GPS reacts to Garmin up to 3 s late.
            while (true) {
                val garminConnected = GarminGpsManager.gpsData.value.connected
                if (garminConnected) {
                    AndroidLocationProvider.stop()
                } else if (!AndroidLocationProvider.isActive()) {
                    AndroidLocationProvider.start(context)
                }
                delay(3000)
            }
        }
    }
}
