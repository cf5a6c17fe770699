package com.raldedor.gps

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Row content for a LazyListScope receiver. The Double, Long and String values stay as they were
 * at construction. The State and MutableState fields are read through, so only they can show later
 * changes.
 */
class MainActivityLambda111(
    val `$routeRecordings`: List<RecordedRoute>,
    val `$onDismiss`: () -> Unit,
    val `$recordingStatus`: TrackRecordingStatus,
    val `$trackRecordings`: List<RecordedRoute>,
    val `$data`: GpsData,
    val `$appVersionLabel`: String,
    val `$onStartRecording`: () -> Unit,
    val `$recordingDistanceMeters`: Double,
    val `$recordingDurationSeconds`: Long,
    val `$currentTimeMillis`: State<Long>,
    val `$showSaveDialog`: MutableState<Boolean>,
    val `$routes`: List<RecordedRoute>,
    val `$fitRouteToTrigger`: MutableState<RecordedRoute?>,
    val `$markers`: List<MarkerEntry>,
    val `$onDeleteMarker`: (Int) -> Unit,
    val `$context`: Context,
    val `$mapStyle`: MutableState<MapStyle>,
    val `$showSettings`: MutableState<Boolean>,
    val `$clearConfirmation`: MutableState<ClearConfirmationType?>,
    val `$showExportFormatDialog`: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * The receiver goes last, after all twenty captured values. Adding or reordering a field means
     * changing this argument list to match the target's parameters.
     */
    override fun invoke(`$this$Dialog`: LazyListScope): Unit = `$r8$lambda$iv8jdyktZ3r5r_l0WKXpyosW50Y`(`$routeRecordings`,
        `$onDismiss`, `$recordingStatus`, `$trackRecordings`, `$data`, `$appVersionLabel`, `$onStartRecording`,
        `$recordingDistanceMeters`, `$recordingDurationSeconds`, `$currentTimeMillis`, `$showSaveDialog`, `$routes`,
        `$fitRouteToTrigger`, `$markers`, `$onDeleteMarker`, `$context`, `$mapStyle`, `$showSettings`, `$clearConfirmation`,
        `$showExportFormatDialog`, `$this$Dialog`)
}
