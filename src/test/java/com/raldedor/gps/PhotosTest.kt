/*
 * Tests the photos page of a project: camera capture, gallery import, the detail form and drawn
 * annotations. openPhotos stores project 1, makes it active, saves the given photos with a small
 * file for each, launches MainActivity and opens the project's photos list. The tests answer
 * outside activities through Robolectric's shadow of the activity: they take the started intent
 * and feed back a result. They then check PhotoStorage, AnnotationStorage and the files under
 * PhotoFileManager. The scenario is kept so that @After can close it before the next test.
 */
package com.raldedor.gps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.exifinterface.media.ExifInterface
import java.io.File
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotosTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use reads AppTestSupport.app at that moment rather than when the test
     * object is built.
     */
    private val app get() = AppTestSupport.app
    private var scenario: ActivityScenario<MainActivity>? = null

    // A composition left alive keeps collecting the app's singletons and stalls the next test.
    @After
    fun closeApp() { scenario?.close() }

    /** Project 1, active, holding photos (each with a file), and its photos page open. */
    private fun openPhotos(vararg photos: Photo): Activity {
        ProjectStorage.save(app, listOf(Project(1, "Predio")))
        ActiveProjectPrefs.save(app, 1)
        PhotoStorage.save(app, photos.toList())
        // Three bytes are written so each photo's file exists on disk. The delete test relies on
        // that file vanishing.
        photos.forEach { PhotoFileManager.file(app, it.fileName).writeBytes(byteArrayOf(1, 2, 3)) }
        var activity: Activity? = null
        // onActivity runs at once on the main thread, so activity is set before the return below
        // uses it.
        scenario = AppTestSupport.launch().apply { onActivity { activity = it } }
        compose.onNodeWithText("Proyectos").performScrollTo().performClick()
        // The header shows the count of saved photos: openPhotos() with none looks for "📷
        // Fotografías (0)".
        scrollTo("📷 Fotografías (${photos.size})").performClick()
        return activity!!
    }

    /** Scrolls the list to the node with this text (the header fills the screen). */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)).let { compose.onNodeWithText(text) }

    @Test
    fun cameraAsksPermissionThenSavesPhotoWithFixAndActiveProject() {
        val activity = openPhotos()
        compose.waitUntil(5_000) { AndroidLocationProvider.isActive() }
        // The fix carries an altitude, so the saved photo can be checked for 2250.0 as well as for
        // its position.
        feedPhoneFix(19.43, -99.13, altitude = 2250.0)
        compose.waitForIdle()
        // With the camera permission denied, the button opens the permission dialog instead of the
        // camera. Cancel closes the dialog without saving anything.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("📷 Abrir cámara").performClick()
        compose.onNodeWithText("Permiso de cámara").assertExists()
        compose.onNodeWithText("Cancelar").performClick()

        AppTestSupport.grantPermissions()
        compose.onNodeWithText("📷 Abrir cámara").performClick()
        // The capture intent that the activity started is taken from the shadow rather than from a
        // real camera app.
        val shot = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // getParcelableExtra with only a key is deprecated from API 33, hence the suppression.
        @Suppress("DEPRECATION")
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The file named by the output URI's last path segment is written before RESULT_OK is
        // delivered, so a file exists when the activity handles the result.
        PhotoFileManager.file(app, output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, Intent())

        compose.onNodeWithText("DETALLE DE FOTO").assertExists()
        // The position is shown with six decimals: 19.43 becomes 19.430000.
        compose.onNodeWithText("📍 19.430000, -99.130000").assertExists()
        val photo = PhotoStorage.load(app).single()
        // One list comparison checks the id, the file name taken from the output URI, the position
        // and altitude of the fix, the active project and both origin labels.
        assertEquals(
            listOf(1, output.lastPathSegment, 19.43, -99.13, 2250.0, 1, "Cámara", "GPS del teléfono"),
            listOf(photo.id, photo.fileName, photo.latitude, photo.longitude, photo.altitude, photo.projectId,
                photo.source, photo.gpsOrigin)
        )
    }

    @Test
    fun galleryImportCopiesImageWithExifPositionAndName() {
        val jpg = File(app.cacheDir, "pozo_norte.jpg")
        jpg.writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte()))
        // The position 19.4326, -99.1332 is written into the file's EXIF attributes, and the
        // import must read it back from there.
        ExifInterface(jpg.absolutePath).apply { setLatLong(19.4326, -99.1332); saveAttributes() }
        val activity = openPhotos()
        compose.onNodeWithText("🖼 Importar de galería").performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The picker result carries the file's URI as its data, as a gallery pick would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))

        // The count line shows one photo, and one in the report: an imported photo is included by
        // default.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Fotografías: 1 · En el reporte: 1")).fetchSemanticsNodes().isNotEmpty() }
        scrollTo("pozo_norte.jpg")
        compose.onNodeWithText("📍 19.432600, -99.133200").assertExists()
        val photo = PhotoStorage.load(app).single()
        // captureMethod records EXIF as the position's source, and originalFileName keeps the name
        // of the picked file.
        assertEquals(listOf(1, "EXIF", "pozo_norte.jpg"), listOf(photo.projectId, photo.captureMethod, photo.originalFileName))
        // The stored copy matches the picked file byte for byte, read after the EXIF data was
        // saved.
        assertTrue(PhotoFileManager.file(app, photo.fileName).readBytes().contentEquals(jpg.readBytes()))
    }

    @Test
    fun detailSavesTextsAndIncludeFlagAndDeletesPhotoWithItsFile() {
        openPhotos(Photo(1, "f1.jpg", projectId = 1))
        scrollTo("Foto 1").performClick()
        compose.onNodeWithText("Título").performScrollTo().performTextInput("Pozo 3")
        compose.onNodeWithText("Observaciones").performScrollTo().performTextInput("Brocal roto")
        compose.onNodeWithText("Guardar cambios").performScrollTo().performClick()
        // onNode requires exactly one toggleable node. Clicking it turns includeInReport from its
        // default true to false.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        val saved = PhotoStorage.load(app).single()
        assertEquals(listOf("Pozo 3", "Brocal roto", false), listOf(saved.title, saved.observaciones, saved.includeInReport))

        compose.onNodeWithText("🗑️ Eliminar foto").performScrollTo().performClick()
        // The confirmation dialog's Eliminar deletes both the record and the photo's file.
        compose.onNodeWithText("Eliminar").performClick()
        assertTrue(PhotoStorage.load(app).isEmpty())
        assertFalse(PhotoFileManager.file(app, "f1.jpg").exists())
        scrollTo("Este proyecto aún no tiene fotos.")
    }

    @Test
    fun annotationsAreDrawnUndoneSavedAndLoadedAgain() {
        openPhotos(Photo(1, "f1.jpg", projectId = 1))
        scrollTo("Foto 1").performClick()
        compose.onNodeWithText("✏️ Anotar foto").performScrollTo().performClick()
        compose.onNodeWithText("RECTANGULO").performClick()
        compose.onNodeWithText("VERDE").performClick()
        val picture = compose.onNodeWithContentDescription("Foto para anotar").performScrollTo()
        // Swipes are given as fractions of the picture's size, and the saved shapes keep those
        // fractions.
        picture.performTouchInput { swipe(Offset(width * 0.2f, height * 0.2f), Offset(width * 0.6f, height * 0.5f)) }
        // A tap places no rectangle: only the two drags count.
        picture.performTouchInput { click(center) }
        picture.performTouchInput { swipe(Offset(width * 0.7f, height * 0.7f), Offset(width * 0.9f, height * 0.9f)) }
        // Two drags with a tap between them must leave exactly two shapes.
        compose.onNodeWithText("Anotaciones: 2").performScrollTo()
        // Deshacer removes the shape added last, the second rectangle, so the first rectangle
        // survives.
        compose.onNodeWithText("Deshacer").performScrollTo().performClick()
        compose.onNodeWithText("TEXTO").performScrollTo().performClick()
        compose.onNodeWithText("Texto de la anotación").performTextInput("Pozo")
        // The colour stays VERDE from before, so the text shape is green too and is placed at the
        // centre, 0.5, 0.5.
        picture.performScrollTo().performTouchInput { click(center) }
        compose.onNodeWithText("Guardar anotaciones").performScrollTo().performClick()

        // single() requires exactly one annotation set. The destructuring takes the first two
        // shapes, in drawing order.
        val (rect, label) = AnnotationStorage.load(app).single().shapes
        assertEquals(listOf(AnnotationShapeType.RECTANGULO, AnnotationShapeType.TEXTO), listOf(rect.type, label.type))
        assertEquals(listOf(AnnotationColor.VERDE, AnnotationColor.VERDE), listOf(rect.color, label.color))
        // The fractions match the gestures within 0.02, allowing for how the swipe and click
        // positions land on pixels.
        listOf(rect.x1 to 0.2f, rect.y1 to 0.2f, rect.x2 to 0.6f, rect.y2 to 0.5f, label.x1 to 0.5f, label.y1 to 0.5f)
            .forEach { (value, expected) -> assertEquals(expected, value, 0.02f) }
        assertEquals("Pozo", label.text)

        // The button label counts the saved shapes.
        compose.onNodeWithText("✏️ Editar anotaciones (2)").performScrollTo().performClick()
        compose.onNodeWithText("Anotaciones: 2").performScrollTo()
        compose.onNodeWithText("Borrar todo").performScrollTo().performClick()
        // Saving with no shapes leaves AnnotationStorage empty, and the button reverts to Anotar
        // foto.
        compose.onNodeWithText("Guardar anotaciones").performScrollTo().performClick()
        assertTrue(AnnotationStorage.load(app).isEmpty())
        compose.onNodeWithText("✏️ Anotar foto").assertExists()
    }
}
