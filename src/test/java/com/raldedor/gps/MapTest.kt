/*
 * Drives MainActivity's map page under Robolectric and checks the osmdroid MapView that it hosts.
 * Each test stores data or sets state first, launches the activity, and moves between pages
 * through Compose nodes. It then inspects the map through onMap, which finds the MapView in the
 * window's view tree and runs the checks on the main thread. Position checks push phone fixes
 * through fix, which waits until GnssManager reports the new latitude, so the map is only read
 * after the fix has reached it.
 */
package com.raldedor.gps

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.osmdroid.views.overlay.Polygon as MapPolygon

@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * The empty rule launches nothing itself. Each test starts MainActivity through
     * AppTestSupport.launch, and the rule then finds and waits on whatever Compose content that
     * activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The points span latitude 19.40 to 19.44 and longitude -99.20 to -99.16, so the box around
     * them is centred on 19.42, -99.18. verRutaCentresChosenTrack expects the map to be centred
     * there.
     */
    private val track = Track(7, "Subida", listOf(TrackPoint(19.40, -99.20), TrackPoint(19.42, -99.18), TrackPoint(19.44, -99.16)), 1_000L)

    /**
     * Searches depth first in child order and returns the first MapView found. It returns null
     * when the tree has none, which makes the !! in onMap fail the test.
     */
    private fun findMap(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }

    /** Runs the checks on the main thread with the page's MapView. */
    private fun ActivityScenario<MainActivity>.onMap(check: (MapView) -> Unit) =
        onActivity { check(findMap(it.window.decorView)!!) }

    private fun fix(lat: Double, lon: Double) {
        // The phone GPS asks for a fix a second at most: let that second pass first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Only after the looper has moved two seconds on is the fix fed, so the one-a-second limit
        // cannot drop it.
        feedPhoneFix(lat, lon)
        compose.waitForIdle()
        // The same double value is passed through, so an exact comparison is enough. If it has not
        // arrived within 5000 ms, waitUntil throws and the test fails.
        compose.waitUntil(5000) { GnssManager.gpsData.value.latitude == lat }
        // A second idle wait lets the composition react to the new GnssManager value before any
        // map check reads the overlays.
        compose.waitForIdle()
    }

    @Test
    fun mapDrawsSavedItemsAndFollowsPositionUntilPanned() {
        val app = AppTestSupport.app
        // Everything is saved before launch, so the map finds these items when it is first built.
        WaypointStorage.save(app, listOf(Waypoint(1, "Pozo norte", 19.45, -99.15), Waypoint(2, "Pozo sur", 19.41, -99.15)))
        TrackStorage.save(app, listOf(track))
        PolygonStorage.save(app, listOf(Polygon(3, "Predio", listOf(
            TrackPoint(19.43, -99.14), TrackPoint(19.43, -99.13), TrackPoint(19.42, -99.13), TrackPoint(19.42, -99.14)))))
        val scenario = AppTestSupport.launch()
        compose.onNodeWithText("Mapa").performClick()
        // The fix is only fed once the location provider reports itself active.
        compose.waitUntil(10_000) { AndroidLocationProvider.isActive() }
        compose.waitForIdle()
        fix(19.4326, -99.1332)
        scenario.onMap { map ->
            val markers = map.overlays.filterIsInstance<Marker>()
            // The position marker comes after the waypoint markers, in their saved order. The
            // markers.last() checks here and after the drag depend on that order.
            assertEquals(listOf("Pozo norte", "Pozo sur", "Mi posición"), markers.map { it.title })
            assertEquals(19.4326, markers.last().position.latitude, 1e-9)
            // The track's polyline has all three of its points.
            assertEquals(3, map.overlays.filterIsInstance<Polyline>().single().actualPoints.size)
            // The osmdroid Polygon is imported as MapPolygon because the app's own Polygon model,
            // saved above, shares its simple name.
            assertEquals("Predio", map.overlays.filterIsInstance<MapPolygon>().single().title)
            // With no drag yet, the centre has moved to the fix, within 1e-4 degrees.
            assertEquals(19.4326, map.mapCenter.latitude, 1e-4)
            assertEquals(-99.1332, map.mapCenter.longitude, 1e-4)
        }

        // A drag stops the following; "Mi posición" takes it up again.
        scenario.onMap { map ->
            val t = SystemClock.uptimeMillis()
            // The gesture is a drag from the map's centre: down, two moves to 60 and 120 px right,
            // and up at 120 px. The events are 0, 20, 40 and 60 ms apart.
            listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 120f)
                .forEachIndexed { i, (action, dx) ->
                    val e = MotionEvent.obtain(t, t + 20L * i, action, map.width / 2f + dx, map.height / 2f, 0)
                    // obtain takes each event from a shared pool, so it is recycled once it has
                    // been dispatched.
                    map.dispatchTouchEvent(e)
                    e.recycle()
                }
        }
        // The new fix is far enough from the first one that a map still following it would be
        // centred elsewhere.
        fix(19.50, -99.10)
        scenario.onMap { map ->
            assertEquals(19.50, map.overlays.filterIsInstance<Marker>().last().position.latitude, 1e-9)
            // With a delta, assertNotEquals passes only when the centre latitude is more than 1e-3
            // away from 19.50. The marker moved, but the view stayed where the drag left it.
            assertNotEquals(19.50, map.mapCenter.latitude, 1e-3)
        }
        // This searches the Compose semantics tree, so the marker drawn inside the MapView with
        // the same title does not clash with the button.
        compose.onNodeWithText("Mi posición").performClick()
        compose.waitForIdle()
        scenario.onMap { map -> assertEquals(19.50, map.mapCenter.latitude, 1e-4) }
    }

    @Test
    fun layerSwitchChangesTileSourceAndSettingAndOfflineDownloadReportsOutcome() {
        val scenario = AppTestSupport.launch()
        compose.onNodeWithText("Mapa").performClick()
        compose.waitForIdle()
        // onActivity runs the block on the main thread and returns after it has run, so name is
        // set before it is returned.
        fun source(): String { var name = ""; scenario.onMap { name = it.tileProvider.tileSource.name() }; return name }
        // With no setting changed, the map shows the Mapnik tile source.
        assertEquals("Mapnik", source())
        // OpenStreetMap's tile policy forbids bulk downloads: refused before any request.
        compose.onNodeWithText("Descargar offline").performClick()
        compose.onNodeWithText("La capa Calles no admite descargas masivas", substring = true).assertExists()

        // The layer is chosen in CONFIGURACIÓN; MAPA follows it.
        compose.onNodeWithText("Menú").performClick()
        // The entries lie below the visible part of the menu, so each is scrolled into view before
        // it is clicked.
        compose.onNodeWithText("Configuración").performScrollTo().performClick()
        compose.onNodeWithText("Topográfico").performScrollTo().performClick()
        compose.onNodeWithText("Mapa").performClick()
        compose.waitForIdle()
        // Picking Topográfico in the settings gives the map the OpenTopoMap tile source.
        assertEquals("OpenTopoMap", source())

        // No tile server is reachable here: the report must count what failed.
        compose.onNodeWithText("Descargar offline").performClick()
        val done = hasText("Descarga terminada", substring = true)
        // Up to 60 s is allowed for every tile request to end with an error before the final line
        // appears.
        compose.waitUntil(60_000) { compose.onAllNodes(done).fetchSemanticsNodes().isNotEmpty() }
        val report = compose.onAllNodes(done).fetchSemanticsNodes().single().config[SemanticsProperties.Text].joinToString()
        // For a report with "0 de 12 teselas guardadas; 12 fallaron", the groups are 0, 12 and 12.
        // Without the optional part, group 3 is empty.
        val m = Regex("""(\d+) de (\d+) teselas guardadas(?:.*?; (\d+) fallaron)?""").find(report)!!
        val (saved, total) = m.destructured.let { (s, t) -> s.toInt() to t.toInt() }
        val failed = m.groupValues[3].ifEmpty { "0" }.toInt()
        assertTrue(total > 0)
        // Every tile of the area is counted once: saved plus failed gives the total.
        assertEquals(total, saved + failed)
        // If the folder does not exist, the walk finds no files and the count is 0, which still
        // satisfies files >= saved when nothing was saved.
        val files = File(AppTestSupport.app.filesDir, "osmdroid/tiles/OpenTopoMap").walk().count { it.isFile && it.name.endsWith(".tile") }
        assertTrue("$files tile files for $saved saved", files >= saved)
    }

    @Test
    fun verRutaCentresChosenTrack() {
        TrackStorage.save(AppTestSupport.app, listOf(track))
        val scenario = AppTestSupport.launch()
        compose.onNodeWithText("Tracks").performScrollTo().performClick()
        // The Ver ruta button sits further down the list, so the scrollable node is scrolled until
        // it is shown.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Ver ruta"))
        compose.onNodeWithText("Ver ruta").performClick()
        // The MAPA title confirms the button switched to the map page.
        compose.onNodeWithText("MAPA").assertExists()
        compose.waitForIdle()
        scenario.onMap { map ->
            assertEquals(19.42, map.mapCenter.latitude, 1e-3)
            assertEquals(-99.18, map.mapCenter.longitude, 1e-3)
            assertTrue(map.zoomLevelDouble > 10.0)
            // Every point of the track lies inside the visible area, so the zoom fits the whole
            // route.
            track.points.forEach { assertTrue(map.boundingBox.contains(it.latitude, it.longitude)) }
        }
    }
}
