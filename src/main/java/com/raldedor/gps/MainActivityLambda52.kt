package com.raldedor.gps

import androidx.compose.runtime.Composer
import org.osmdroid.util.GeoPoint

/**
 * Composable content capturing fourteen values. The caller's change flags arrive through invoke
 * rather than being captured.
 */
class MainActivityLambda52(
    val `$data`: GpsData,
    val `$points`: List<GeoPoint>,
    val `$segments`: List<List<GeoPoint>>,
    val `$compassHeading`: Int?,
    val `$onToggleLayerMenu`: () -> Unit,
    val `$onChangeRecording`: (Boolean) -> Unit,
    val `$onChangeStatus`: (TrackRecordingStatus) -> Unit,
    val `$onSelectTrack`: (RouteStat?) -> Unit,
    val `$routeSegments`: List<List<GeoPoint>>,
    val `$onClearRoutes`: (Int, Boolean) -> Unit,
    val `$routeStats`: List<RouteStat>,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$force`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Captured fields first, then the Composer and changed, matching the target's parameter order.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = `$r8$lambda$QYX4td4viYH_C_0QyPKmjPMw9kg`(`$data`, `$points`,
        `$segments`, `$compassHeading`, `$onToggleLayerMenu`, `$onChangeRecording`, `$onChangeStatus`, `$onSelectTrack`,
        `$routeSegments`, `$onClearRoutes`, `$routeStats`, `$$changed`, `$$changed1`, `$force`, composer, changed)
}
