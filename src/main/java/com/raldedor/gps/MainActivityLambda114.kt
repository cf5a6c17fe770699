package com.raldedor.gps

import androidx.compose.runtime.Composer
import org.osmdroid.util.GeoPoint

/**
 * Composable content: invoke receives the Composer and the caller's change flags. The three
 * captured Int values travel unchanged beside them.
 */
class MainActivityLambda114(
    val `$data`: GpsData,
    val `$points`: List<GeoPoint>,
    val `$recordingStatus`: TrackRecordingStatus,
    val `$routes`: List<RecordedRoute>,
    val `$markers`: List<MarkerEntry>,
    val `$i`: Int?,
    val `$onLaunchSave`: () -> Unit,
    val `$onChangeStatus`: (TrackRecordingStatus) -> Unit,
    val `$onSelectRoute`: (RecordedRoute?, Boolean) -> Unit,
    val `$onRequestClearRoutes`: (Boolean) -> Unit,
    val `$onRequestClearMarkers`: (Boolean) -> Unit,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$force`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The Composer and changed go after every captured value.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = `$r8$lambda$nEn51pdPq08sHx7VkgHFlypAnqE`(`$data`, `$points`,
        `$recordingStatus`, `$routes`, `$markers`, `$i`, `$onLaunchSave`, `$onChangeStatus`, `$onSelectRoute`,
        `$onRequestClearRoutes`, `$onRequestClearMarkers`, `$$changed`, `$$changed1`, `$force`, composer, changed)
}
