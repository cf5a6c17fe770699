/*
 * Checks the waypoint and polygon pages under Robolectric. Each test launches the app through
 * open(), feeds phone fixes, and compares the screen with what WaypointStorage or PolygonStorage
 * holds. Each fix follows the same sequence: wait for the provider, feed the next fix with
 * Robolectric's clock moved on, then wait until GnssManager reports those coordinates. Dialog
 * buttons are matched under a dialog ancestor because the same text can also appear on the page,
 * as "Cancelar" does on the polygon page. The polygon tests use d, 100 m in degrees, to build a
 * square and a 3-4-5 triangle with known lengths, azimuths and angles.
 */
package com.raldedor.gps

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaypointsPolygonTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = AppTestSupport.app
    // 100 m in degrees on the 6371008.8 m sphere.
    private val d = 100.0 / 111195.0802335

    /**
     * Each call launches the app anew, so a test calls open only once.
     */
    private fun open(entry: String) {
        AppTestSupport.launch()
        compose.onNodeWithText(entry).performScrollTo().performClick()
    }

    private fun fix(lat: Double, lon: Double) {
        compose.waitUntil(5000) { AndroidLocationProvider.isActive() }
        feedNextPhoneFix(lat, lon)
        compose.waitForIdle()
        compose.waitUntil(5000) { GnssManager.gpsData.value.let { it.latitude == lat && it.longitude == lon } }
        compose.waitForIdle()
    }

    // The list brings the item in; the node itself may still lie under the bottom bar.
    private fun scrollTo(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNode(hasText(text)).performScrollTo()
    }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun clickInDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Looked up in the unmerged tree. onNodeWithText needs a single match, so only one collapsed
     * card may be on screen when this is called.
     */
    private fun expand() = compose.onNodeWithText("▼", useUnmergedTree = true).performClick()

    @Test
    fun waypointSavesTheFixWithActiveProjectAndExpandsAndCollapses() {
        ProjectStorage.save(app, listOf(Project(3, "Finca")))
        ActiveProjectPrefs.save(app, 3)
        // No fix yet, even after an earlier test of this JVM: GnssManager restarts the provider.
        AndroidLocationProvider.stop()
        open("Waypoints")
        // Saving stays disabled until a fix arrives.
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        fix(19.4326, -99.1332)
        compose.onNodeWithText("Latitud: 19.432600°").assertExists()
        compose.onNodeWithText("Altitud: 2240.0 m").assertExists()
        // Typed with padding, so storage should hold the trimmed "Pozo".
        compose.onNode(hasSetTextAction()).performTextInput("  Pozo  ")
        scrollTo("Guardar")
        compose.onNodeWithText("Guardar").assertIsEnabled().performClick()
        scrollTo("Pozo")
        // WaypointCardBody prints the source only when expanded, so it is absent until the card
        // opens.
        compose.onNodeWithText("Fuente: GPS del teléfono").assertDoesNotExist()
        expand()
        compose.onNodeWithText("Proyecto: Finca").assertExists()
        compose.onNodeWithText("Fuente: GPS del teléfono").assertExists()
        // Collapsing hides the expanded-only lines again.
        compose.onNodeWithText("▲", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Proyecto: Finca").assertDoesNotExist()

        val saved = WaypointStorage.load(app).single()
        // The first waypoint gets id 1, and projectId 3 is the project made active before launch.
        assertEquals(listOf(1, 3), listOf(saved.id, saved.projectId))
        assertEquals("Pozo", saved.name)
        assertEquals(19.4326, saved.latitude, 0.0)
        assertEquals(2240.0, saved.altitude!!, 0.0)
        assertEquals("GPS del teléfono", saved.source)
        // A blank name gets the default.
        scrollTo("Guardar")
        click("Guardar")
        assertEquals("Waypoint 2", WaypointStorage.load(app).last().name)
    }

    @Test
    fun waypointRenameIgnoresBlankAndDeleteNeedsConfirmation() {
        WaypointStorage.save(app, listOf(Waypoint(4, "Pozo", 19.0, -99.0)))
        open("Waypoints")
        scrollTo("Pozo")
        click("✎")
        // Clearing the field and confirming must close the dialog without renaming.
        compose.onNode(hasSetTextAction() and hasText("Pozo")).performTextClearance()
        clickInDialog("Renombrar")
        compose.onNodeWithText("Renombrar").assertDoesNotExist()
        assertEquals("Pozo", WaypointStorage.load(app).single().name)
        click("✎")
        // Padded again, to check that renaming trims.
        compose.onNode(hasSetTextAction() and hasText("Pozo")).performTextReplacement(" Aljibe ")
        clickInDialog("Renombrar")
        compose.onNodeWithText("Aljibe").assertExists()
        assertEquals("Aljibe", WaypointStorage.load(app).single().name)

        click("🗑")
        clickInDialog("Cancelar")
        assertEquals(1, WaypointStorage.load(app).size)
        click("🗑")
        clickInDialog("Eliminar")
        compose.onNodeWithText("Aljibe").assertDoesNotExist()
        compose.onNodeWithText("WAYPOINTS GUARDADOS: 0").assertExists()
        assertEquals(emptyList<Waypoint>(), WaypointStorage.load(app))
    }

    @Test
    fun polygonBuiltFromFixesClosesAndShowsItsConstructionTable() {
        open("Polígono")
        // Vertices in (latitude, longitude) order: a 100 m square from the origin going north,
        // then east, south and west back to the start.
        val square = listOf(0.0 to 0.0, d to 0.0, d to d, 0.0 to d)
        // A dropped vertex: "Cancelar" empties the construction.
        fix(5.0, 5.0)
        scrollTo("Agregar punto"); click("Agregar punto")
        scrollTo("Cancelar"); click("Cancelar")
        compose.onNodeWithText("Se necesitan al menos 3 puntos para cerrar").assertDoesNotExist()
        square.forEachIndexed { i, (lat, lon) ->
            fix(lat, lon)
            scrollTo("Agregar punto"); click("Agregar punto")
            scrollTo("Cerrar polígono")
            // Closing is enabled only from the third vertex on: i is 0 and 1 for one and two
            // vertices, and 2 for three.
            if (i < 2) compose.onNodeWithText("Cerrar polígono").assertIsNotEnabled()
            else compose.onNodeWithText("Cerrar polígono").assertIsEnabled()
        }
        val points = square.map { TrackPoint(it.first, it.second) }
        scrollTo("VÉRTICES")
        // The expected area text comes from the app's own functions, so this checks only that it
        // is shown, not its value.
        compose.onNodeWithText(formatAreaUnit(polygonAreaSquareMeters(points), UnitSystem.METRICO)).assertExists()
        // The perimeter is four sides of 100 m.
        compose.onNodeWithText("400.0 m").assertExists()
        scrollTo("Cerrar polígono"); click("Cerrar polígono")

        val saved = PolygonStorage.load(app).single()
        // The first saved polygon gets the default name "Polígono 1".
        assertEquals("Polígono 1", saved.name)
        assertEquals(square, saved.points.map { it.latitude to it.longitude })
        assertEquals("GPS del teléfono", saved.source)
        scrollTo("Polígono 1")
        expand()
        scrollTo("Cuadro de construcción"); click("Cuadro de construcción")
        listOf("V1 → V2", "V2 → V3", "V3 → V4", "V4 → V1").forEach { compose.onNodeWithText("$it: 100.0 m").assertExists() }
        // The azimuths follow the side order: north, east, south, west.
        listOf("0.00", "90.00", "180.00", "270.00").forEach { compose.onNodeWithText("Azimut: $it°").assertExists() }
        // All four corners of the square are right angles, so the same text appears four times.
        compose.onAllNodesWithText("Ángulo interior: 90.00°").assertCountEquals(4)
    }

    @Test
    fun savedTriangleTableRenameAndDelete() {
        // Legs of 300 m east and 400 m north: a 3-4-5 triangle.
        PolygonStorage.save(app, listOf(Polygon(7, "Lote", listOf(TrackPoint(0.0, 0.0), TrackPoint(0.0, 3 * d), TrackPoint(4 * d, 0.0)))))
        // V1 is the origin, V2 is 300 m east and V3 is 400 m north. The closing leg V2 → V3 is the
        // 500 m hypotenuse.
        open("Polígono")
        scrollTo("Lote")
        expand()
        scrollTo("Cuadro de construcción"); click("Cuadro de construcción")
        // At V2 the angle is atan(400/300) = 53.13°, and at V3 it is atan(300/400) = 36.87°. V2 →
        // V3 heads 36.87° west of north, so its azimuth is 360 − 36.87 = 323.13°.
        listOf("V1 → V2: 300.0 m", "V2 → V3: 500.0 m", "V3 → V1: 400.0 m", "Azimut: 90.00°", "Azimut: 323.13°",
            "Azimut: 180.00°", "Ángulo interior: 90.00°", "Ángulo interior: 53.13°", "Ángulo interior: 36.87°")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // The table is a dialog, and it is closed before the card's own buttons are used.
        clickInDialog("Cerrar")

        click("✎")
        // Confirming a blank name must leave "Lote" stored.
        compose.onNode(hasSetTextAction() and hasText("Lote")).performTextClearance()
        clickInDialog("Renombrar")
        assertEquals("Lote", PolygonStorage.load(app).single().name)
        click("🗑")
        clickInDialog("Cancelar")
        compose.onNodeWithText("Lote").assertExists()
        click("🗑")
        clickInDialog("Eliminar")
        compose.onNodeWithText("POLÍGONOS GUARDADOS: 0").assertExists()
        assertEquals(emptyList<Polygon>(), PolygonStorage.load(app))
    }
}
