package com.raldedor.gps

import androidx.compose.runtime.Composer
import org.osmdroid.util.GeoPoint

/**
 * Composable content capturing nineteen values. Both changed Ints and force are captured once. The
 * changed passed to invoke is a separate, per-call value.
 */
class MainActivityLambda33(
    val `$data`: GpsData,
    val `$points`: List<GeoPoint>,
    val `$segments`: List<List<GeoPoint>>,
    val `$routeSegments`: List<List<GeoPoint>>,
    val `$markers`: List<MarkerEntry>,
    val `$routeStats`: List<RouteStat>,
    val `$compassHeading`: Int?,
    val `$onToggleLayerMenu`: () -> Unit,
    val `$onChangeMapStyle`: (MapStyle) -> Unit,
    val `$onChangeRecording`: (Boolean) -> Unit,
    val `$onLaunchSaveRecording`: (Boolean) -> Unit,
    val `$onClearMarkers`: (Boolean) -> Unit,
    val `$onClearPath`: (Boolean) -> Unit,
    val `$trackPoints`: List<GeoPoint>,
    val `$onClearRoutes`: (Int, Boolean) -> Unit,
    val `$onRequestAddMarker`: (GeoPoint) -> Unit,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$force`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Nineteen captured values, then the Composer, then changed. The argument list must follow the
     * field order exactly.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = `$r8$lambda$l0XZW5NI8DTx_3gHVJAWM4Dw6lw`(`$data`, `$points`,
        `$segments`, `$routeSegments`, `$markers`, `$routeStats`, `$compassHeading`, `$onToggleLayerMenu`,
        `$onChangeMapStyle`, `$onChangeRecording`, `$onLaunchSaveRecording`, `$onClearMarkers`, `$onClearPath`,
        `$trackPoints`, `$onClearRoutes`, `$onRequestAddMarker`, `$$changed`, `$$changed1`, `$force`, composer,
        changed)
}
