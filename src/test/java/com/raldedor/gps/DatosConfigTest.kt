/*
 * Drives the data-export and settings screens through Compose under Robolectric, then checks what
 * lands in shared preferences, the content resolver and the exported bytes. Each test seeds
 * storage or shadows directly, launches the app through AppTestSupport, navigates by clicking
 * visible text with open, and waits for on-screen status text before reading results. The export
 * test needs the resolver to hand out predictable insert URIs, registered before launch, so every
 * export writes into a byte stream the test can inspect. The licence test starts an external stub
 * process and points the app at it through a system property that it clears afterwards.
 */
package com.raldedor.gps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DatosConfigTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppTestSupport.app

    /**
     * Reads the same named preference files the app writes, so assertions see committed values
     * directly.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Scrolls to the node before clicking, so entries below the visible part of a scrolling page
     * can still be reached.
     */
    private fun open(entry: String) {
        compose.onNodeWithText(entry).performScrollTo().performClick()
    }

    /**
     * Returns each entry name mapped to its full contents, in archive order; readBytes reads only
     * to the end of the current entry, and a repeated name keeps the last one.
     */
    private fun unzip(bytes: ByteArray): Map<String, ByteArray> {
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) { val e = zip.nextEntry ?: break; entries[e.name] = zip.readBytes() }
        }
        return entries
    }

    @Test
    fun datosExportsEveryFormatInDecimalDegreesWhateverTheSetting() {
        WaypointStorage.save(app, listOf(Waypoint(1, "Pozo", 19.5, -99.25, 2240.0, projectId = 7)))
        TrackStorage.save(app, listOf(Track(2, "Camino", listOf(TrackPoint(19.5, -99.25), TrackPoint(19.6, -99.2)), 0L)))
        PolygonStorage.save(app, listOf(Polygon(3, "Lote", listOf(TrackPoint(19.0, -99.0), TrackPoint(19.0, -98.9), TrackPoint(19.1, -98.9)))))
        PhotoStorage.save(app, listOf(Photo(4, "f4.jpg", "Fachada", latitude = 19.4, longitude = -99.1, projectId = 7)))
        ProjectStorage.save(app, listOf(Project(7, "Predio Norte")))
        // The display setting is UTM, yet the assertions below expect decimal degrees in every
        // exported file.
        prefs("raldedor_gps_settings").edit().putString("coordinate_format", "UTM").commit()
        // Robolectric has no MediaStore provider: inserts answer Downloads/1, /2...; each gets a stream.
        val resolver = shadowOf(app.contentResolver)
        // Per the note above, inserts then answer Downloads/1 to /5, which are the URIs registered
        // just below.
        resolver.setNextDatabaseIdForInserts(0)
        // files[i] receives the (i+1)-th export: 0 CSV, 1 KML, 2 KMZ, 3 GeoJSON, 4 Shapefile, so
        // the order of the formats list below must not change.
        val files = (1..5).map { ByteArrayOutputStream().also { s ->
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "$it"), s) } }

        AppTestSupport.launch()
        open("Datos y exportación")
        compose.onNodeWithText("Waypoints: 1").assertExists()
        compose.onNodeWithText("Fotos: 1 (georreferenciadas: 1)").assertExists()
        val formats = listOf("CSV" to ".csv", "KML" to ".kml", "KMZ" to ".kmz", "GeoJSON" to ".geojson",
            "Shapefile (.zip)" to "_shp.zip")
        // Each export is awaited before the next click, so inserts happen in list order and pair
        // up with the streams above.
        for ((label, ext) in formats) {
            open("Exportar $label")
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("Exportado: Descargas/RaldedorGPS/raldedor_datos_", substring = true)
                    and hasText(ext, substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // All five inserts share one relative path, so every format goes into the same Downloads
        // subfolder.
        assertEquals(listOf("Download/RaldedorGPS"), resolver.insertStatements.map {
            it.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) }.distinct())
        val csv = String(files[0].toByteArray(), Charsets.UTF_8)
        // Decimal degrees and the altitude appear as saved, with an empty field after the name.
        assertTrue(csv.contains("waypoint,1,Pozo,,19.5,-99.25,2240"))
        assertTrue(csv.contains("foto,4,Fachada,,19.4,-99.1"))
        // KML orders coordinates longitude, latitude, altitude.
        assertTrue(String(files[1].toByteArray()).contains("<coordinates>-99.25,19.5,2240</coordinates>"))
        // KMZ is a zip whose doc.kml entry holds the same coordinates.
        assertTrue(String(unzip(files[2].toByteArray())["doc.kml"]!!).contains("-99.25,19.5,2240"))
        val features = JSONObject(String(files[3].toByteArray())).getJSONArray("features")
        // Four features: the waypoint, track, polygon and photo; the project adds none.
        assertEquals(4, features.length())
        // The first feature's first coordinate is the waypoint's longitude, since GeoJSON puts
        // longitude first.
        assertEquals(-99.25, features.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 0.0)
        val layers = unzip(files[4].toByteArray()).keys
        // Three layers times five sidecar files make fifteen entries, compared as a set so archive
        // order does not matter.
        assertEquals(listOf("puntos", "lineas", "poligonos").flatMap { l ->
            listOf("shp", "shx", "dbf", "prj", "cpg").map { "$l.$it" } }.toSet(), layers)
    }

    @Test
    fun datosWithNothingSavedSaysSo() {
        AppTestSupport.launch()
        open("Datos y exportación")
        open("Exportar KML")
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("No hay datos guardados para exportar.")).fetchSemanticsNodes().isNotEmpty()
        }
        // With nothing saved, the export stops before any MediaStore insert.
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun settingsArePersistedAndShown() {
        AppTestSupport.launch()
        open("Configuración")
        // Each label is an option button; clicking them picks format, datum, southern hemisphere,
        // units and map layer.
        listOf("UTM", "ITRF", "Sur (S)", "Imperial", "Satélite").forEach { open(it) }
        compose.onNodeWithText("Zona fija 1–60 (vacío = automática)").performScrollTo().performTextInput("14")
        compose.onNodeWithText("URL base").performScrollTo().performTextInput("http://127.0.0.1:9/v1")
        compose.onNodeWithText("Clave de API").performScrollTo().performTextInput("sk-prueba")
        compose.onNodeWithText("Modelo").performScrollTo().performTextInput("modelo-x")
        compose.onNodeWithText("Zona en uso: 14").assertExists()
        compose.onNodeWithText("Asistente configurado.").assertExists()
        // Waits for the phone location provider to be running before the fix is fed to it.
        compose.waitUntil(5_000) { AndroidLocationProvider.isActive() }
        feedPhoneFix(19.4326, -99.1332)
        compose.onNodeWithText("Menú").performClick()
        open("Waypoints")
        // Zone and hemisphere forced: the waypoints page shows the fix as UTM 14 south.
        compose.onNodeWithText("(Zona 14S)", substring = true).assertExists()

        val s = prefs("raldedor_gps_settings")
        assertEquals("UTM", s.getString("coordinate_format", null))
        assertEquals("ITRF", s.getString("datum_label", null))
        assertEquals(14, s.getInt("utm_zone_override", -1))
        // The southern hemisphere choice is stored as 0.
        assertEquals(0, s.getInt("utm_hemisphere_override", -1))
        assertEquals("IMPERIAL", s.getString("unit_system", null))
        assertEquals("SATELITE", s.getString("map_layer", null))
        val ai = prefs("raldedor_gps_ai_settings")
        assertEquals(listOf("http://127.0.0.1:9/v1", "sk-prueba", "modelo-x"),
            listOf("ai_base_url", "ai_api_key", "ai_model").map { ai.getString(it, null) })
    }

    @Test
    fun licenceActivationAgainstTheRefusingStubGrantsNothing() {
        val java = System.getProperty("java.home") + "/bin/java"
        // Runs the stub source file with the same JVM that runs the tests; merging stderr into
        // stdout lets one reader find its startup line.
        val stub = ProcessBuilder(java, "stubs/LicenseStub.java", "0").redirectErrorStream(true).start()
        try {
            val out = stub.inputStream.bufferedReader()
            // Reads lines until the one announcing the port and keeps the text after its last
            // colon; if output ends first, first throws and the finally block still stops the
            // stub.
            val port = generateSequence { out.readLine() }.first { "listening on" in it }.substringAfterLast(':')
            // Set before launch so the licence request goes to the local stub.
            System.setProperty("raldedor.license.baseUrl", "http://127.0.0.1:$port")
            AppTestSupport.launch()
            open("Configuración")
            compose.onNodeWithText("Periodo de prueba: 10 días restantes.").performScrollTo()
            compose.onNodeWithText("Código de licencia").performScrollTo().performTextInput("abc-123")
            open("Activar")
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasText("Licencia no válida (servidor local de prueba).")).fetchSemanticsNodes().isNotEmpty()
            }
            // A refused code leaves the paid flag off, no code held, the trial text unchanged and
            // no license_code key in preferences.
            assertFalse(LicenseManager.isPaid.value)
            assertNull(LicenseManager.licenseCode.value)
            compose.onNodeWithText("Periodo de prueba: 10 días restantes.").assertExists()
            assertFalse(prefs("raldedor_gps_license").contains("license_code"))
        } finally {
            // Cleared so later tests in the same JVM do not keep this base URL.
            System.clearProperty("raldedor.license.baseUrl")
            stub.destroy()
        }
    }

    @Test
    fun logoUploadsAndDeletesAfterConfirmation() {
        // A real 40 by 20 PNG, encoded in memory, is served as the picked file's contents.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val picked = Uri.parse("content://pruebas/logo.png")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        val scenario = AppTestSupport.launch()
        open("Configuración")
        open("Subir logo")
        // Upload starts an activity for result; the shadow hands back RESULT_OK with the picked
        // Uri, as a picker would.
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Logo guardado.")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(BrandingManager.hasLogo(app))
        open("Borrar")
        compose.onNodeWithText("Eliminar logo").assertExists()
        // Both the page and the confirmation dialog have a Borrar button; the ancestor filter
        // clicks the dialog's one.
        compose.onNode(hasText("Borrar") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Logo eliminado.").assertExists()
        assertFalse(BrandingManager.hasLogo(app))
        // After deletion the page offers the upload button again.
        compose.onNodeWithText("Subir logo").assertExists()
    }
}
