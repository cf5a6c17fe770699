/*
 * TrackRecorder.stop returns this: the points plus start and end millisecond times.
 */
package com.raldedor.gps

data class TrackRecordingResult(
    val points: List<TrackPoint>,
    val startTime: Long,
    val endTime:   Long
)
