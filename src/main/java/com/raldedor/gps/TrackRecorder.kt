/*
 * Records one GPS track at a time, publishing its status and its growing point list as StateFlows.
 * While recording, a coroutine on Dispatchers.Default collects GnssManager.gpsData and keeps a fix
 * only if it has both coordinates and is at least MIN_DISTANCE_METERS from the last kept point.
 * Pause cancels that coroutine and resume launches a new one. The start and pause timestamps let
 * elapsedMillis leave paused time out, and stop hands back the points and resets all state.
 */
package com.raldedor.gps

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object TrackRecorder {

    // Distância mínima entre dois pontos consecutivos do track.
    private const val MIN_DISTANCE_METERS = 2.0

    private val _status = MutableStateFlow(TrackRecordingStatus.IDLE)
    val status: StateFlow<TrackRecordingStatus> = _status.asStateFlow()

    private val _points = MutableStateFlow<List<TrackPoint>>(emptyList())
    val points: StateFlow<List<TrackPoint>> = _points.asStateFlow()

    var startedAt: Long?                = null
        private set
    private var pauseStartedAt: Long?   = null
    private var pausedAccumulatedMs: Long = 0L
    private var lastRecordedPoint: TrackPoint? = null
    private var collectorJob: Job?      = null

    fun start() {
        // Only an idle recorder starts, so calling start while recording or paused never wipes the
        // current track.
        if (_status.value != TrackRecordingStatus.IDLE) return
        _points.value      = emptyList()
        lastRecordedPoint  = null
        startedAt          = System.currentTimeMillis()
        pausedAccumulatedMs = 0L
        pauseStartedAt     = null
        _status.value      = TrackRecordingStatus.RECORDING
        startCollecting()
    }

    fun pause() {
        if (_status.value != TrackRecordingStatus.RECORDING) return
        pauseStartedAt = System.currentTimeMillis()
        _status.value  = TrackRecordingStatus.PAUSED
        // Fixes that arrive during a pause are never seen, because the collector is cancelled
        // rather than filtered.
        collectorJob?.cancel()
        collectorJob   = null
    }

    fun resume() {
        if (_status.value != TrackRecordingStatus.PAUSED) return
        val pauseStart = pauseStartedAt
        if (pauseStart != null) {
            pausedAccumulatedMs += System.currentTimeMillis() - pauseStart
        }
        pauseStartedAt = null
        _status.value  = TrackRecordingStatus.RECORDING
        // lastRecordedPoint survives the pause, so the first fix after resuming must still be
        // MIN_DISTANCE_METERS from the last point recorded before it.
        startCollecting()
    }

    /** Retorna o tempo decorrido em ms, descontando pausas. */
    fun elapsedMillis(nowMillis: Long): Long {
        val started    = startedAt ?: return 0L
        val ongoingPause = pauseStartedAt?.let { nowMillis - it } ?: 0L
        // Example: startedAt 1000, 300 ms of earlier pauses, a pause begun at 5000, now 6000: 6000
        // - 1000 - 300 - 1000 = 3700.
        return nowMillis - started - pausedAccumulatedMs - ongoingPause
    }

    fun stop(): TrackRecordingResult {
        collectorJob?.cancel()
        collectorJob = null
        // Built before the reset below; if stop runs while idle, startTime falls back to the
        // current time.
        val result = TrackRecordingResult(
            points    = _points.value,
            startTime = startedAt ?: System.currentTimeMillis(),
            endTime   = System.currentTimeMillis(),
        )
        _points.value       = emptyList()
        lastRecordedPoint   = null
        startedAt           = null
        pausedAccumulatedMs = 0L
        pauseStartedAt      = null
        _status.value       = TrackRecordingStatus.IDLE
        return result
    }

    private fun startCollecting() {
        collectorJob = CoroutineScope(Dispatchers.Default).launch {
            GnssManager.gpsData.collect { fix ->
                val lat = fix.latitude  ?: return@collect
                val lng = fix.longitude ?: return@collect

                val last = lastRecordedPoint
                if (last != null) {
                    val distance = distanceMeters(last.latitude, last.longitude, lat, lng)
                    // The negated form also drops a NaN distance, since every comparison with NaN
                    // is false.
                    if (!(distance >= MIN_DISTANCE_METERS)) return@collect
                }

                val point = TrackPoint(lat, lng, fix.altitude)
                lastRecordedPoint = point
                // A new list is built for each point, so the StateFlow gets a new value instead of
                // a mutated one.
                _points.value     = _points.value + point
            }
        }
    }
}
