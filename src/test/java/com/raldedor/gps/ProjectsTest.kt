/*
 * Tests the projects page: creating, editing, activating, exporting and deleting a project,
 * picking and deleting a logo, and the AI rewrite of the notes. Each test opens the page through
 * openProjects and moves with click, which scrolls the one scrollable list from its top to the
 * wanted text. Results are read from ProjectStorage, ActiveProjectPrefs, WaypointStorage and
 * BrandingManager. External paths are replaced with local ones: a Robolectric output stream
 * receives the ZIP export, and a LocalAiServer answers the AI request.
 */
package com.raldedor.gps

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONObject
import androidx.test.core.app.ActivityScenario
import org.junit.After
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
class ProjectsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = AppTestSupport.app
    private var scenario: ActivityScenario<MainActivity>? = null

    // A composition left alive keeps collecting the app's singletons and stalls the next test.
    @After
    fun closeApp() { scenario?.close() }

    private fun openProjects(): Activity {
        var activity: Activity? = null
        // onActivity runs at once on the main thread, so activity is set before it is returned.
        scenario = AppTestSupport.launch().apply { onActivity { activity = it } }
        compose.onNodeWithText("Proyectos").performScrollTo().performClick()
        return activity!!
    }

    private fun click(text: String) {
        // The search for the node only scrolls forwards: start it from the top of the list.
        compose.onNode(hasScrollAction()).performScrollToIndex(0).performScrollToNode(hasText(text))
        // onNodeWithText requires exactly one node with this text, so a label shown twice fails
        // here.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun createEditActivateExportAndDeleteProject() {
        // A waypoint left from an earlier project with the id the new project gets.
        WaypointStorage.save(app, listOf(Waypoint(1, "Pozo", 19.0, -99.0, projectId = 1)))
        // A track that belongs to project 8, which must stay out of project 1's export.
        TrackStorage.save(app, listOf(Track(2, "Ajeno", listOf(TrackPoint(20.0, -100.0)), 0L, projectId = 8)))
        openProjects()
        click("+ NUEVO PROYECTO")
        compose.onNodeWithText("Nombre *").performTextInput("Predio Sur")
        click("Guardar")
        compose.onNodeWithText("Proyecto activo: Predio Sur").assertExists()
        val created = ProjectStorage.load(app).single()
        // With no project saved, the new project gets id 1, the same id as the leftover waypoint.
        assertEquals(1, created.id)
        // Saving a new project also makes it the active one.
        assertEquals(1, ActiveProjectPrefs.load(app))

        click("Editar")
        // The name field is found by its current text, "Predio Sur", and its whole content is
        // replaced.
        compose.onNodeWithText("Predio Sur").performTextReplacement("Predio Sur 2")
        click("Guardar")
        // Comparing against a copy shows that only the name changed and the id stayed 1.
        assertEquals(created.copy(name = "Predio Sur 2"), ProjectStorage.load(app).single())

        click("Quitar activo")
        assertNull(ActiveProjectPrefs.load(app))
        click("Activar proyecto (registrar en este)")
        assertEquals(1, ActiveProjectPrefs.load(app))

        // Robolectric has no MediaStore provider: the export's insert gets <Downloads>/1.
        val resolver = shadowOf(app.contentResolver)
        // With the next id at 0, the first insert gets id 1, so its URI is the one registered on
        // the next line.
        resolver.setNextDatabaseIdForInserts(0)
        val zip = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), zip)
        click("Exportar proyecto (ZIP)")
        // The bytes and the Exportado message are both awaited, so the ZIP is read only after the
        // export reports that it finished.
        compose.waitUntil(10_000) { zip.size() > 0 && compose.onAllNodes(hasText("Exportado: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val entries = ZipInputStream(ByteArrayInputStream(zip.toByteArray())).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes().toString(Charsets.UTF_8) }
        }
        assertTrue(entries["proyecto.txt"]!!.startsWith("Proyecto: Predio Sur 2\n"))
        // Only this project's items go in.
        assertTrue(entries["datos.csv"]!!.contains("Pozo") && !entries["datos.csv"]!!.contains("Ajeno"))

        click("Eliminar proyecto")
        compose.onNodeWithText("Eliminar").performClick()
        assertTrue(ProjectStorage.load(app).isEmpty())
        // Deleting the active project also clears the active setting.
        assertNull(ActiveProjectPrefs.load(app))
        // The waypoint is kept, but it no longer belongs to any project.
        assertNull(WaypointStorage.load(app).single().projectId)
        compose.onNodeWithText("Proyecto activo: ninguno").assertExists()
    }

    @Test
    fun logoIsPickedSavedAndDeleted() {
        val png = File(app.cacheDir, "logo.png")
        // A 60 × 30 PNG in the cache directory, offered below as the picked image.
        png.outputStream().use { Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = openProjects()
        click("📁 Elegir imagen")
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The logo is stored after the pick returns, so the test waits for the confirmation text.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Logo guardado.")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(BrandingManager.hasLogo(app))
        click("📁 Cambiar imagen")
        // Once a logo exists, the button reads Cambiar imagen and starts the same kind of picker
        // intent.
        assertEquals(pick.intent.action, shadowOf(activity).nextStartedActivityForResult.intent.action)

        click("🗑️ Borrar")
        compose.onNodeWithText("Eliminar").performClick()
        assertFalse(BrandingManager.hasLogo(app))
        compose.onNodeWithText("Logo eliminado").assertExists()
        compose.onNodeWithText("📁 Elegir imagen").assertExists()
    }

    @Test
    fun aiRewriteNeedsSettingsThenOffersTheServiceSuggestion() {
        // The server replies 200 only to the chat completions path when auth is "Bearer clave",
        // and 401 otherwise. Its reply wraps the last message's content: "pozo sin tapa" comes
        // back as "Revisado: pozo sin tapa.".
        val server = LocalAiServer { path, auth, body ->
            val messages = JSONObject(body).getJSONArray("messages")
            val user = messages.getJSONObject(messages.length() - 1).getString("content")
            (if (auth == "Bearer clave" && path == "/v1/chat/completions") 200 else 401) to chatReply("Revisado: $user.")
        }
        // finally stops the server even when an assertion fails.
        try {
            openProjects()
            click("+ NUEVO PROYECTO")
            compose.onNodeWithText("Observaciones").performScrollTo().performTextInput("pozo sin tapa")
            click("✨ Mejorar redacción con IA")
            // With no base URL or key saved, the request is not made and this notice is shown.
            compose.onNodeWithText("Configura la IA (URL base y clave) en CONFIGURACIÓN.").assertExists()

            AiSettingsManager.setBaseUrl(app, server.baseUrl)
            AiSettingsManager.setApiKey(app, "clave")
            // Once both settings are saved, the same button sends the request to the local server.
            click("✨ Mejorar redacción con IA")
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Sugerencia de la IA")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Configura la IA (URL base y clave) en CONFIGURACIÓN.").assertDoesNotExist()
            // Accepting closes the suggestion and puts its text into the notes field.
            compose.onNodeWithText("Aceptar").performScrollTo().performClick()
            compose.onNodeWithText("Sugerencia de la IA").assertDoesNotExist()
            compose.onNodeWithText("Revisado: pozo sin tapa.").assertExists()
        } finally {
            server.stop()
        }
    }
}
