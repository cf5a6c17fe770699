package com.raldedor.gps

import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Runs with a MapView argument in addition to the captured mapView, and both are handed on. The
 * overlay, marker, centre and drawn-path holders are nullable or list-valued MutableState objects
 * shared by reference. Anything the target stores in them outlives this instance.
 */
class MainActivityLambda41(
    val `$data`: GpsData,
    val `$mapView`: MapView,
    val `$polyline`: Polyline,
    val `$points`: List<GeoPoint>,
    val `$segments`: List<List<GeoPoint>>,
    val `$polygon`: Polygon,
    val `$routeSegments`: List<List<GeoPoint>>,
    val `$markers`: List<MarkerEntry>,
    val `$routeStats`: List<RouteStat>,
    val `$locationMarker`: MutableState<Marker?>,
    val `$myLocationOverlay`: MutableState<MyLocationNewOverlay?>,
    val `$compassOverlay`: MutableState<CompassOverlay?>,
    val `$rotationGestureOverlay`: MutableState<RotationGestureOverlay?>,
    val `$scaleBarOverlay`: MutableState<ScaleBarOverlay?>,
    val `$mapInitialized`: MutableState<Boolean>,
    val `$lastCenter`: MutableState<GeoPoint?>,
    val `$drawnPoints`: MutableState<List<GeoPoint>>,
    val `$drawnSegments`: MutableState<List<List<GeoPoint>>>,
    val `$mapEventsOverlay`: MutableState<MapEventsOverlay?>,
) : Function1<MapView, Unit> {
    /**
     * The MapView argument goes last, after all nineteen captured values.
     */
    override fun invoke(view: MapView): Unit = `$r8$lambda$Uh90SFJx1uKqiUWCGmIfkpKczng`(`$data`, `$mapView`, `$polyline`,
        `$points`, `$segments`, `$polygon`, `$routeSegments`, `$markers`, `$routeStats`, `$locationMarker`,
        `$myLocationOverlay`, `$compassOverlay`, `$rotationGestureOverlay`, `$scaleBarOverlay`, `$mapInitialized`,
        `$lastCenter`, `$drawnPoints`, `$drawnSegments`, `$mapEventsOverlay`, view)
}
