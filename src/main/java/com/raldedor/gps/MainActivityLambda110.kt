package com.raldedor.gps

import androidx.compose.runtime.MutableState

/**
 * Holds the inputs for a no-argument callback. Invoking it forwards all five to one function, in
 * declaration order, with no extra argument.
 */
class MainActivityLambda110(
    val `$snapshotEntry`: List<MarkerEntry>,
    val `$onDeleteMarker`: (Int) -> Unit,
    val `$i`: Int?,
    val `$data`: GpsData,
    val `$total`: MutableState<Double?>,
) : () -> Unit {
    override fun invoke(): Unit = `$r8$lambda$6bVn6nvGFtRCcOshY0f9o5MXS1c`(`$snapshotEntry`, `$onDeleteMarker`, `$i`,
        `$data`, `$total`)
}
