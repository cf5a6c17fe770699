package com.raldedor.gps

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Row content for a LazyListScope receiver. isRecording and actionLabel are fixed at capture. The
 * recording statistics are State holders, so their current values are read when the target reads
 * them.
 */
class MainActivityLambda36(
    val `$routeStats`: List<RouteStat>,
    val `$onDismiss`: () -> Unit,
    val `$startRecording`: () -> Unit,
    val `$isRecording`: Boolean,
    val `$actionLabel`: String,
    val `$currentSpeed`: MutableState<Float>,
    val `$recordingElapsedSeconds`: State<Long>,
    val `$recordingDistanceMeters`: State<Double>,
    val `$recordingMaxSpeed`: State<Float>,
    val `$trackRecordings`: List<RecordedRoute>,
    val `$recordingAltitudeGain`: MutableState<TelemetrySample?>,
    val `$recordingAltitudeLoss`: MutableState<TelemetrySample?>,
    val `$playbackRouteIds`: MutableState<Long?>,
    val `$currentValidatedAltitude`: State<TelemetrySample?>,
) : Function1<LazyListScope, Unit> {
    /**
     * The receiver is passed last, after the fourteen captured values.
     */
    override fun invoke(`$this$Dialog`: LazyListScope): Unit = `$r8$lambda$yV_Np6Uok0V4dtmJykS9OKEb0Zc`(`$routeStats`,
        `$onDismiss`, `$startRecording`, `$isRecording`, `$actionLabel`, `$currentSpeed`, `$recordingElapsedSeconds`,
        `$recordingDistanceMeters`, `$recordingMaxSpeed`, `$trackRecordings`, `$recordingAltitudeGain`,
        `$recordingAltitudeLoss`, `$playbackRouteIds`, `$currentValidatedAltitude`, `$this$Dialog`)
}
