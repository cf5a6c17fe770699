/*
 * Drives the tracks page end to end under Robolectric. It opens the app with its permissions
 * granted, navigates by visible text and feeds phone fixes through the shadow LocationManager.
 * Each outcome is checked both on screen and in TrackStorage. fix() waits for the provider to be
 * active and for GnssManager to report exactly the fed coordinates, so each later step sees the
 * new position. TrackRecorder is a process-wide object, so the @After hook stops it to leave the
 * next test idle. The last test calls the recorder directly and never launches the UI.
 */
package com.raldedor.gps

import android.net.Uri
import android.provider.MediaStore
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
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TracksTest {
    /**
     * An empty rule: AppTestSupport.launch starts the activity, and the rule only finds the
     * Compose content it hosts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = AppTestSupport.app
    // One metre of latitude in degrees on the 6371008.8 m sphere.
    private val m = 1.0 / 111195.0802335

    // TrackRecorder lives on in this JVM: each test leaves it idle.
    @After fun stopRecorder() { TrackRecorder.stop() }

    private fun open(entry: String) {
        compose.onNodeWithText(entry).performScrollTo().performClick()
    }

    private fun fix(lat: Double, lon: Double) {
        // Waits until the provider is listening, so the fed fix has a receiver.
        compose.waitUntil(5000) { AndroidLocationProvider.isActive() }
        feedNextPhoneFix(lat, lon)
        compose.waitForIdle()
        // Waiting on the exact coordinates keeps a stale earlier fix from satisfying the
        // condition.
        compose.waitUntil(5000) { GnssManager.gpsData.value.let { it.latitude == lat && it.longitude == lon } }
        compose.waitForIdle()
    }

    /**
     * Waits for exactly n points. If the count never equals n within 5 s, including when it
     * overshoots, waitUntil throws.
     */
    private fun pointsReach(n: Int) = compose.waitUntil(5000) { TrackRecorder.points.value.size == n }

    /**
     * The first call scrolls the lazy list until an item with the text is composed. The second
     * brings that node itself into view before clicking.
     */
    private fun click(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun recordPauseResumeFinishSavesTheTrack() {
        // With project 3 active before launch, the finished track should carry projectId 3 and
        // show "Finca".
        ProjectStorage.save(app, listOf(Project(3, "Finca")))
        ActiveProjectPrefs.save(app, 3)
        AppTestSupport.launch()
        open("Tracks")
        fix(19.4, -99.1)
        // The activity is chosen before starting, and later checked in storage after the page has
        // been left and reopened.
        click("Bicicleta")
        click("Empezar")
        pointsReach(1)
        compose.onNodeWithText("● Grabando...").assertExists()
        // The shown time runs while recording.
        Thread.sleep(1100)
        compose.mainClock.advanceTimeBy(1000)
        // Over one second has passed, so the time is no longer 00:00:00 but is still under ten
        // seconds.
        compose.onNodeWithText("00:00:0", substring = true).assertExists()
        compose.onNodeWithText("00:00:00").assertDoesNotExist()
        // The 2 m filter: 1.5 m from the kept point is dropped; 3 m from it is kept, although only
        // 1.5 m from the dropped fix.
        fix(19.4 + 1.5 * m, -99.1)
        // A dropped fix gives nothing to wait for, so the test sleeps briefly and then checks the
        // count is still 1.
        Thread.sleep(300)
        assertEquals(1, TrackRecorder.points.value.size)
        fix(19.4 + 3 * m, -99.1)
        pointsReach(2)
        // Leaving the page while recording keeps the chosen activity.
        compose.onNodeWithText("Menú").performClick()
        // Reaching the page again through Ruta checks that the recording and its activity survive
        // leaving the page.
        open("Ruta")
        open("Ir a TRACKS")
        click("Pausar")
        compose.onNodeWithText("❚❚ En pausa").assertExists()
        click("Reanudar")
        // 50 m is well past the 2 m filter, so this fix after resuming adds the third point.
        fix(19.4 + 50 * m, -99.1)
        pointsReach(3)
        click("Finalizar")
        // With no saved tracks the new id is 0 + 1, hence "Track 1".
        compose.onNodeWithText("Track guardado: Track 1").assertExists()
        compose.onNodeWithText("Sin grabación activa").assertExists()

        val t = TrackStorage.load(app).single()
        // The three points are the start fix, the 3 m fix and the 50 m fix.
        assertEquals(listOf(1, 3, 3), listOf(t.id, t.projectId, t.points.size))
        assertEquals(listOf("Track 1", "Bicicleta", "GPS del teléfono"), listOf(t.name, t.activityType, t.source))
        assertTrue(t.endTime!! >= t.startTime)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Track 1"))
        compose.onNodeWithText("▼", useUnmergedTree = true).performScrollTo().performClick()
        compose.onNodeWithText("Puntos: 3").assertExists()
        compose.onNodeWithText("Proyecto: Finca").assertExists()
    }

    @Test
    fun savedTrackExportsItsCsvRenamesAndDeletes() {
        val points = listOf(TrackPoint(19.5, -99.25, 2240.0, 0L), TrackPoint(19.6, -99.2, null, 1_000L))
        // The second point has no altitude, so its CSV row should leave the altitude field empty.
        TrackStorage.save(app, listOf(Track(5, "Camino", points, 0L, 1_000L)))
        // Robolectric has no MediaStore provider: its resolver answers the insert with
        // <Downloads>/1 and writes to the stream registered there, so the file is read back from it.
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written)
        AppTestSupport.launch()
        open("Tracks")
        click("Exportar ruta")
        compose.waitUntil(5000) {
            compose.onAllNodesWithText("Exportado: Descargas/RaldedorGPS/track_Camino_5.csv").fetchSemanticsNodes().isNotEmpty()
        }
        // Expected output: a byte-order mark, CRLF line ends, and altitude without decimals, empty
        // when null. Epoch millis 0 and 1000 appear as ISO-8601 UTC times.
        assertEquals(
            "\uFEFFpunto,latitud,longitud,altitud,fecha\r\n" +
                "1,19.5,-99.25,2240,1970-01-01T00:00:00Z\r\n2,19.6,-99.2,,1970-01-01T00:00:01Z\r\n",
            written.toString("UTF-8")
        )
        // Exactly one insert must reach the resolver, with a file name built from the track's name
        // and id.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("track_Camino_5.csv", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        click("✎")
        // The padded text checks that renaming trims, so storage should hold "Camino norte".
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(" Camino norte ")
        compose.onNode(hasText("Renombrar") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("Camino norte", TrackStorage.load(app).single().name)
        click("🗑")
        compose.onNode(hasText("Cancelar") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(1, TrackStorage.load(app).size)
        click("🗑")
        compose.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("TRACKS GUARDADOS: 0").assertExists()
        assertEquals(emptyList<Track>(), TrackStorage.load(app))
    }

    @Test
    fun rutaReviewsTheRecordingAndSaysWhenThereIsNone() {
        AppTestSupport.launch()
        open("Ruta")
        compose.onNodeWithText("No hay ningún recorrido en grabación.").assertExists()
        open("Ir a TRACKS")
        fix(19.4, -99.1)
        click("Empezar")
        pointsReach(1)
        fix(19.4 + 100 * m, -99.1)
        pointsReach(2)
        compose.onNodeWithText("Menú").performClick()
        open("Ruta")
        compose.onNodeWithText("● Grabando...").assertExists()
        compose.onNodeWithText("100.0 m").assertExists()
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("Latitud: 19.400000°").assertExists()
        // 100 m north of 19.4 adds 100 × m ≈ 0.00089932 degrees, which shows at six decimals as
        // 19.400899.
        compose.onNodeWithText("Latitud: 19.400899°").assertExists()
        open("Ir a TRACKS")
        compose.onNodeWithText("● Grabando...").assertExists()
    }

    @Test
    fun elapsedTimeLeavesOutPauses() {
        // Uses the recorder directly, with no activity launched.
        TrackRecorder.start()
        TrackRecorder.pause()
        // Paused, the time stands still.
        val frozen = TrackRecorder.elapsedMillis(System.currentTimeMillis())
        Thread.sleep(300)
        assertEquals(frozen, TrackRecorder.elapsedMillis(System.currentTimeMillis()))
        // before and after bracket resume's own clock read, so the expected range allows for the
        // time resume took.
        val before = System.currentTimeMillis()
        TrackRecorder.resume()
        val after = System.currentTimeMillis()
        // Five seconds after resuming, the 300 ms pause is not counted.
        val elapsed = TrackRecorder.elapsedMillis(after + 5000)
        // elapsed must be at least frozen + 5000, and at most that plus resume's duration. With
        // frozen 2 ms and a 1 ms resume, the range is 5002 to 5003.
        assertTrue("$elapsed vs $frozen", elapsed in (frozen + 5000)..(frozen + 5000 + after - before))
    }
}
