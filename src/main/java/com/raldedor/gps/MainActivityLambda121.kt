package com.raldedor.gps

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.osmdroid.util.GeoPoint

/**
 * Row content for a LazyListScope receiver. isPlaying, playbackSaved, actionLabel and the map
 * centre coordinates are copies taken at construction. The State and MutableState fields reflect
 * changes made after that.
 */
class MainActivityLambda121(
    val `$trackRecordings`: List<RecordedRoute>,
    val `$onDismiss`: () -> Unit,
    val `$routeStats`: List<RouteStat>,
    val `$data`: GpsData,
    val `$isPlaying`: Boolean,
    val `$actionLabel`: String,
    val `$startPlayback`: () -> Unit,
    val `$pausePlayback`: () -> Unit,
    val `$playbackSaved`: Boolean,
    val `$onSavePlayback`: () -> Unit,
    val `$mapCenterLat`: Double,
    val `$mapCenterLon`: Double,
    val `$playbackElapsedSeconds`: State<Long>,
    val `$playbackActualDistanceMeters`: State<Double>,
    val `$currentSpeed`: State<Float>,
    val `$currentValidatedAltitude`: State<TelemetrySample?>,
    val `$selectedRouteStat`: MutableState<RouteStat?>,
    val `$markers`: List<MarkerEntry>,
    val `$showManeuverDialog`: MutableState<Boolean?>,
    val `$currentTimeMillis`: MutableState<Long>,
    val `$selectedReplayPoint`: MutableState<GeoPoint?>,
    val `$fitReplayToTrigger`: MutableState<RouteStat?>,
) : Function1<LazyListScope, Unit> {
    /**
     * The receiver is appended after the twenty-two captured values. The order here must stay in
     * step with the target's parameter list.
     */
    override fun invoke(`$this$Dialog`: LazyListScope): Unit =
        `$r8$lambda$JofvT6gtrUx0SROFfH20LkUHUzk`(`$trackRecordings`, `$onDismiss`, `$routeStats`, `$data`, `$isPlaying`,
            `$actionLabel`, `$startPlayback`, `$pausePlayback`, `$playbackSaved`, `$onSavePlayback`, `$mapCenterLat`,
            `$mapCenterLon`, `$playbackElapsedSeconds`, `$playbackActualDistanceMeters`, `$currentSpeed`,
            `$currentValidatedAltitude`, `$selectedRouteStat`, `$markers`, `$showManeuverDialog`, `$currentTimeMillis`,
            `$selectedReplayPoint`, `$fitReplayToTrigger`, `$this$Dialog`)
}
