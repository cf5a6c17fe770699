/*
 * Shows an osmdroid MapView inside Compose. The map has a base layer chosen in settings, the saved
 * waypoints, tracks and polygons, a marker at the current fix, and a button that downloads the
 * visible tiles for offline use. The view, its fixed overlays and the position marker are created
 * once and remembered. On each recomposition, the AndroidView update block brings the view in line
 * with state: it swaps the tile source, replaces the overlay list only when it differs, and
 * recentres while following is on. following turns false on a drag or a focused track and true
 * again with "Mi posición".
 */
package com.raldedor.gps

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.modules.TileWriter
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.Polygon as MapPolygon

/** Zoom levels above the current one that the offline download also fetches. */
private const val OFFLINE_EXTRA_ZOOM_LEVELS = 2

/** Esri World Imagery, whose tile addresses put the row (y) before the column (x). */
private val SATELLITE_TILES: OnlineTileSourceBase = object : OnlineTileSourceBase(
    "EsriWorldImagery", 1, 19, 256, ".jpg",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
    "Imágenes © Esri, Maxar, Earthstar Geographics"
) {
    // The URL is built by hand as zoom/y/x after baseUrl; for example, zoom 5, x 10 and y 12 give
    // 5/12/10.
    override fun getTileURLString(pMapTileIndex: Long): String =
        "$baseUrl${MapTileIndex.getZoom(pMapTileIndex)}/${MapTileIndex.getY(pMapTileIndex)}/${MapTileIndex.getX(pMapTileIndex)}"
}

/**
 * Each MapLayer maps to one tile source. The satellite layer uses the custom source above, and the
 * other two come from osmdroid's TileSourceFactory.
 */
private fun tileSourceFor(layer: MapLayer): ITileSource = when (layer) {
    MapLayer.CALLES -> TileSourceFactory.MAPNIK
    MapLayer.SATELITE -> SATELLITE_TILES
    MapLayer.TOPOGRAFICO -> TileSourceFactory.OpenTopo
}

private fun layerLabel(layer: MapLayer): String = when (layer) {
    MapLayer.CALLES -> "Calles"
    MapLayer.SATELITE -> "Satélite"
    MapLayer.TOPOGRAFICO -> "Topográfico"
}

/** Reports a drag on the map: the user has panned away from the followed position. */
private class PanDetector(private val onPan: () -> Unit) : Overlay() {
    override fun onTouchEvent(event: MotionEvent, mapView: MapView): Boolean {
        // onPan runs on every move event. Repeated calls only set following to false again.
        if (event.actionMasked == MotionEvent.ACTION_MOVE) onPan()
        // Returning false leaves the event unconsumed, so the map still pans and zooms.
        return false
    }
}

/**
 * The osmdroid map: base layer from the settings, the saved waypoints, tracks and polygons, the
 * current position (followed until the user pans), the track chosen with "Ver ruta" centred, and
 * the offline download of the visible area.
 */
@Composable
fun MapPage(gps: GpsData, waypoints: List<Waypoint>, tracks: List<Track>, polygons: List<Polygon>, focusTrackId: MutableState<Int?>) {
    val context = LocalContext.current
    val layer by SettingsManager.mapLayer.collectAsState()
    // Following starts off when a track is waiting to be focused, so the first position update
    // doesn't pull the view away from it.
    var following by remember { mutableStateOf(focusTrackId.value == null) }
    var offlineStatus by remember { mutableStateOf<String?>(null) }
    // Remembered so the same detector instance stays in fixedOverlays and the overlay comparison
    // in update keeps matching it.
    val panDetector = remember { PanDetector { following = false } }
    // The layer read here sets only the initial tile source; later layer changes are handled in
    // update.
    val mapView = remember {
        // Tiles are kept as plain files in the app's own storage, where the offline download
        // writes them too.
        Configuration.getInstance().osmdroidBasePath = File(context.filesDir, "osmdroid")
        Configuration.getInstance().osmdroidTileCache = File(context.filesDir, "osmdroid/tiles")
        // TileWriter stores fetched tiles as files under the tile cache path set just above.
        MapView(context, MapTileProviderBasic(context, tileSourceFor(layer), TileWriter())).apply {
            setMultiTouchControls(true)
            minZoomLevel = 3.0
            // The map starts fully zoomed out. The first fix while following then jumps to zoom 17
            // (see update).
            controller.setZoom(3.0)
        }
    }
    // Keeping the same instances makes the list comparison in update find no change unless the
    // saved items or the marker do.
    val fixedOverlays = remember { listOf(panDetector, CopyrightOverlay(context)) }
    val positionMarker = remember {
        Marker(mapView).apply {
            title = "Mi posición"
            icon = ContextCompat.getDrawable(context, org.osmdroid.library.R.drawable.person)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }
    }
    // Rebuilt only when one of the three lists changes; otherwise the same overlay objects are
    // reused.
    val savedOverlays = remember(waypoints, tracks, polygons) { savedItemOverlays(mapView, waypoints, tracks, polygons) }

    // onResume runs when the map enters composition, and the returned MapViewDisposable runs when
    // the effect is disposed.
    DisposableEffect(mapView) {
        mapView.onResume()
        MapViewDisposable(mapView)
    }

    // "Ver ruta": centre the chosen track once, and stop following the position.
    LaunchedEffect(focusTrackId.value) {
        // When no track matches the id, the effect returns without clearing it.
        val track = tracks.firstOrNull { it.id == focusTrackId.value } ?: return@LaunchedEffect
        // Clearing the id makes the centring happen once. It also restarts this effect with null,
        // which then returns early.
        focusTrackId.value = null
        // A track with no points can't give a bounding box, so its id is cleared and the view
        // stays as it is.
        if (track.points.isEmpty()) return@LaunchedEffect
        following = false
        val box = BoundingBox.fromGeoPoints(track.points.map { GeoPoint(it.latitude, it.longitude) })
        // zoomToBoundingBox needs the view's size, so before the first layout it is deferred to
        // the first-layout listener. 48 is the border in pixels around the box.
        if (mapView.isLayoutOccurred) {
            mapView.zoomToBoundingBox(box, false, 48)
        } else {
            mapView.addOnFirstLayoutListener { _, _, _, _, _ -> mapView.zoomToBoundingBox(box, false, 48) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp)) {
            PageHeader("MAPA", HelpTexts.MAPA, null)
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { following = true }) { Text("Mi posición") }
                // The download uses the map's current source, so switching layers first changes
                // which tiles are saved.
                OutlinedButton(onClick = { downloadVisibleArea(context, mapView, layer) { offlineStatus = it } }) {
                    Text("Descargar offline")
                }
            }
            offlineStatus?.let { Text(it, fontSize = 12.sp) }
        }
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxWidth().weight(1f).clipToBounds(),
            update = { map ->
                val source = tileSourceFor(layer)
                if (map.tileProvider.tileSource.name() != source.name()) map.setTileSource(source)
                val lat = gps.latitude
                val lon = gps.longitude
                val position = if (lat != null && lon != null) GeoPoint(lat, lon) else null
                val wanted = fixedOverlays + savedOverlays + listOfNotNull(positionMarker.takeIf { position != null })
                if (map.overlays != wanted) {
                    map.overlays.clear()
                    map.overlays.addAll(wanted)
                }
                if (position != null) {
                    positionMarker.position = position
                    if (following) {
                        // The map zooms to 17 only when it is zoomed out below 12, so a closer
                        // zoom the user chose is kept while following.
                        if (map.zoomLevelDouble < 12.0) map.controller.setZoom(17.0)
                        map.controller.setCenter(position)
                    }
                }
                map.invalidate()
            }
        )
    }
}

/** Polygons, then tracks, then waypoints, so the markers stay on top. */
private fun savedItemOverlays(map: MapView, waypoints: List<Waypoint>, tracks: List<Track>, polygons: List<Polygon>): List<Overlay> {
    val polygonOverlays = polygons.map { polygon ->
        MapPolygon(map).apply {
            points = polygon.points.map { GeoPoint(it.latitude, it.longitude) }
            title = polygon.name
            fillPaint.color = Color.argb(60, 0, 150, 136)
            outlinePaint.color = Color.rgb(0, 121, 107)
            outlinePaint.strokeWidth = 4f
        }
    }
    // Tracks without points get no polyline.
    val trackOverlays = tracks.filter { it.points.isNotEmpty() }.map { track ->
        Polyline(map).apply {
            setPoints(track.points.map { GeoPoint(it.latitude, it.longitude) })
            title = track.name
            outlinePaint.color = Color.rgb(229, 57, 53)
            outlinePaint.strokeWidth = 6f
        }
    }
    val waypointMarkers = waypoints.map { wp ->
        Marker(map).apply {
            position = GeoPoint(wp.latitude, wp.longitude)
            title = wp.name
            // ANCHOR_BOTTOM puts the bottom centre of the icon on the waypoint's coordinate.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        }
    }
    return polygonOverlays + trackOverlays + waypointMarkers
}

/**
 * Downloads the visible area's tiles, from the current zoom to a few levels deeper, into
 * osmdroid's tile cache, and reports the outcome: how many tiles were saved and how many failed.
 * Sources whose policy forbids bulk downloads (OpenStreetMap's own tiles) are refused up front.
 */
private fun downloadVisibleArea(context: Context, map: MapView, layer: MapLayer, onStatus: (String) -> Unit) {
    val source = map.tileProvider.tileSource
    if (source !is OnlineTileSourceBase || !source.tileSourcePolicy.acceptsBulkDownload()) {
        onStatus("La capa ${layerLabel(layer)} no admite descargas masivas (política de su servidor de mapas). Elige otra capa en CONFIGURACIÓN para descargar la zona.")
        return
    }
    // The download starts at the current zoom, truncated and clamped to the source's range. For
    // example, zoom 14.7 gives 14, and then 14 to 16 are fetched when the source and map allow.
    val zoomMin = map.zoomLevelDouble.toInt().coerceIn(source.minimumZoomLevel, source.maximumZoomLevel)
    // The top level is also capped by the source's and the map's maximum, so near the limit fewer
    // extra levels are fetched. For example, 18 with the satellite source's maximum of 19 gives 18
    // to 19.
    val zoomMax = (zoomMin + OFFLINE_EXTRA_ZOOM_LEVELS).coerceAtMost(minOf(source.maximumZoomLevel, map.maxZoomLevel.toInt()))
    // The tile list is computed before the task, so total is known for every status message.
    val tiles = CacheManager.getTilesCoverage(map.boundingBox, zoomMin, zoomMax)
    val total = tiles.size
    val manager = CacheManager(map)
    val task = CacheManager.CacheManagerTask(manager, manager.getDownloadingAction(context), tiles, zoomMin, zoomMax)
    task.addCallback(object : CacheManager.CacheManagerCallback {
        override fun onTaskComplete() = onStatus("Descarga terminada: $total de $total teselas guardadas para usar sin conexión.")
        // errors is subtracted from the total to give the saved count; for example, 120 tiles with
        // 5 errors shows "115 de 120".
        override fun onTaskFailed(errors: Int) = onStatus("Descarga terminada: ${total - errors} de $total teselas guardadas; $errors fallaron (sin conexión o servidor no disponible).")
        override fun updateProgress(progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int) =
            onStatus("Descargando $progress de $total teselas (zoom $currentZoomLevel de $zoomMin a $zoomMax)…")
        override fun downloadStarted() {}
        override fun setPossibleTilesInArea(total: Int) {}
    })
    // This first status is set before the task runs, so the tile count shows at once.
    onStatus("Descargando 0 de $total teselas (zoom $zoomMin a $zoomMax)…")
    manager.execute(task)
}
