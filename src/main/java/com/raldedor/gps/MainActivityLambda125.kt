package com.raldedor.gps

import androidx.compose.runtime.Composer
import org.osmdroid.util.GeoPoint

/**
 * Composable content with fourteen captured values. The caller's change flags arrive through
 * invoke rather than being captured.
 */
class MainActivityLambda125(
    val `$data`: GpsData,
    val `$points`: List<GeoPoint>,
    val `$routes`: List<RecordedRoute>,
    val `$markers`: List<MarkerEntry>,
    val `$i`: Int?,
    val `$onClearPlayback`: () -> Unit,
    val `$onLaunchSaveRecording`: () -> Unit,
    val `$onRequestAddMarker`: () -> Unit,
    val `$onChangeRecording`: (Boolean) -> Unit,
    val `$onSelectTrack`: (RouteStat?, Boolean) -> Unit,
    val `$onFitToRoute`: (RouteStat?) -> Unit,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$force`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Captured fields go first, then the Composer, then changed.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = `$r8$lambda$iUUT4MhyyfyqsOKf90wI_gAbTF8`(`$data`, `$points`,
        `$routes`, `$markers`, `$i`, `$onClearPlayback`, `$onLaunchSaveRecording`, `$onRequestAddMarker`,
        `$onChangeRecording`, `$onSelectTrack`, `$onFitToRoute`, `$$changed`, `$$changed1`, `$force`, composer, changed)
}
