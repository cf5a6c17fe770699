/*
 * Publishes the phone's GPS state as a StateFlow. start checks fine-location permission and that
 * the GPS provider is on, then registers a location listener and an optional satellite callback on
 * the main looper. Every outcome, from a missing permission to each new fix, replaces the value of
 * gpsData, so collectors see the latest snapshot. The two callbacks share satellitesUsedInFix, and
 * the active flag ties start to stop so that stop only undoes a start that registered updates.
 */
package com.raldedor.gps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AndroidLocationProvider {

    private val _gpsData = MutableStateFlow(
        GpsData()
    )
    val gpsData: StateFlow<GpsData> = _gpsData.asStateFlow()

    private var listener: LocationListener? = null
    /**
     * Last count of satellites used in the fix. It is kept outside gpsData because
     * onLocationChanged builds a whole new GpsData and would otherwise drop it. It is null until
     * the first satellite report and again after stop.
     */
    private var satellitesUsedInFix: Int? = null
    private var gnssStatusCallback: GnssStatus.Callback? = null
    private var active = false
    private var locationManager: LocationManager? = null

    fun start(context: Context) {
        // A second call while running returns here, so the listener is never registered twice. A
        // start that failed leaves active false and can be retried.
        if (active) return

        val hasFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasFine) {
            _gpsData.value = GpsData(
                connected = false,
                deviceName = "GPS del teléfono",
                status = "Falta permiso de ubicación",
                source = GpsSourceType.GPS_TELEFONO
            )
            return
        }

        // locationManager is stored before the null check so stop can reach it later. With no
        // manager the call returns silently and gpsData keeps its previous value.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        locationManager = lm
        if (lm == null) return

        // Any exception while asking about the provider is treated as the provider being off.
        val gpsEnabled = try {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            false
        }

        if (!gpsEnabled) {
            _gpsData.value = GpsData(
                connected = false,
                deviceName = "GPS del teléfono",
                status = "GPS del teléfono desactivado",
                source = GpsSourceType.GPS_TELEFONO
            )
            return
        }

        val newListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Each fix replaces the whole state rather than copying it. For example, a speed
                // of 10 m/s is published as 36.0 km/h, and any field the fix lacks becomes null.
                _gpsData.value = GpsData(
                    connected = true,
                    deviceName = "GPS del teléfono",
                    latitude = location.latitude,
                    longitude = location.longitude,
                    altitude = if (location.hasAltitude()) location.altitude else null,
                    // m/s to km/h
                    speedKmh = if (location.hasSpeed()) location.speed * 3.6 else null,
                    bearing = if (location.hasBearing()) location.bearing.toDouble() else null,
                    satellites = satellitesUsedInFix,
                    hdop = null,
                    accuracy = if (location.hasAccuracy()) location.accuracy else null,
                    fixQuality = 1,
                    status = "GNSS FIX",
                    source = GpsSourceType.GPS_TELEFONO
                )
            }

            @Deprecated("Deprecated en la API de Android")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            override fun onProviderEnabled(provider: String) {}

            // Copies the current state, so the last coordinates stay visible while connected turns
            // false.
            override fun onProviderDisabled(provider: String) {
                _gpsData.value = _gpsData.value.copy(
                    connected = false,
                    status = "GPS del teléfono desactivado"
                )
            }
        }
        listener = newListener

        try {
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_TIME_MS,
                MIN_DISTANCE_M,
                newListener,
                Looper.getMainLooper()
            )
            // Set only after the request succeeds, so a SecurityException leaves the provider
            // inactive and stop then does nothing.
            active = true
            _gpsData.value = GpsData(
                connected = true,
                deviceName = "GPS del teléfono",
                status = "Buscando satélites...",
                source = GpsSourceType.GPS_TELEFONO
            )

            // The satellite callback is optional. If registering fails, satellites stays null and
            // location updates still flow.
            try {
                val cb = object : GnssStatus.Callback() {
                    override fun onSatelliteStatusChanged(status: GnssStatus) {
                        // Counts only satellites used in the fix, not all reported ones: with 12
                        // reported and 8 used, satellites becomes 8.
                        val count = status.satelliteCount
                        var usedCount = 0
                        for (i in 0 until count) {
                            if (status.usedInFix(i)) {
                                usedCount++
                            }
                        }
                        satellitesUsedInFix = usedCount
                        _gpsData.value = _gpsData.value.copy(satellites = usedCount)
                    }
                }
                gnssStatusCallback = cb
                lm.registerGnssStatusCallback(cb, Handler(Looper.getMainLooper()))
            } catch (_: Exception) {
            }
        } catch (e: SecurityException) {
            _gpsData.value = GpsData(
                connected = false,
                deviceName = "GPS del teléfono",
                status = "Falta permiso de ubicación",
                source = GpsSourceType.GPS_TELEFONO
            )
        }
    }

    fun stop() {
        if (!active) return
        try {
            // Each removal is wrapped on its own, so a failure in one still lets the other run and
            // the state below be reset.
            listener?.let { locationManager?.removeUpdates(it) }
        } catch (_: Exception) {}
        try {
            gnssStatusCallback?.let { locationManager?.unregisterGnssStatusCallback(it) }
        } catch (_: Exception) {}
        listener = null
        gnssStatusCallback = null
        satellitesUsedInFix = null
        active = false
        _gpsData.value = GpsData(
            connected = false,
            deviceName = "GPS del teléfono",
            status = "GPS desconectado",
            source = GpsSourceType.GPS_TELEFONO
        )
    }

    fun isActive(): Boolean = active

    /**
     * Updates are requested with a minimum interval of 1000 ms and no minimum distance, so a phone
     * standing still keeps reporting.
     */
    private const val MIN_TIME_MS = 1000L
    private const val MIN_DISTANCE_M = 0f

}
