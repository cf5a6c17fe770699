/*
 * Collects GPS fixes into a polygon that is still being built and exposes the points as a
 * StateFlow. addPoint appends only fixes that have both coordinates. cancel clears the points, and
 * close clears them and returns what was collected.
 */
package com.raldedor.gps

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PolygonBuilder {
    private val _points = MutableStateFlow<List<TrackPoint>>(emptyList())
    val points: StateFlow<List<TrackPoint>> = _points.asStateFlow()

    fun addPoint(gps: GpsData) {
        val lat = gps.latitude ?: return
        val lng = gps.longitude ?: return
        _points.value = _points.value + TrackPoint(latitude = lat, longitude = lng, altitude = gps.altitude)
    }

    fun cancel() {
        _points.value = emptyList()
    }

    fun close(): List<TrackPoint> {
        val current = _points.value
        _points.value = emptyList()
        return current
    }
}
