package com.raldedor.gps

import androidx.compose.runtime.MutableState

/**
 * No-argument callback. isRecording and compassHeading are fixed at capture, while currentSpeed is
 * read through its MutableState.
 */
class MainActivityLambda119(
    val `$isRecording`: Boolean,
    val `$routeStats`: List<RouteStat>,
    val `$compassHeading`: Int?,
    val `$data`: GpsData,
    val `$toggleRecording`: (Boolean) -> Unit,
    val `$currentSpeed`: MutableState<Float>,
) : () -> Unit {
    override fun invoke(): Unit = `$r8$lambda$kmjYjTeFCd_h11KXnimFiDJ4auI`(`$isRecording`, `$routeStats`,
        `$compassHeading`, `$data`, `$toggleRecording`, `$currentSpeed`)
}
