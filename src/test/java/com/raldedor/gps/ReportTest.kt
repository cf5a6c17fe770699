/*
 * Tests report output for a project. The first test drives the report dialog three times and reads
 * back a PDF, a Word file and an Excel file from Robolectric output streams registered under
 * Downloads ids 1 to 3. The second test calls ReportGenerator directly for photo selection and PDF
 * paging. The project holds a marked photo with annotations and an unmarked one whose title,
 * Bodega oculta, must appear in none of the files. pdfTexts, unzip and xmlText turn the raw bytes
 * into text that the assertions can search.
 */
package com.raldedor.gps

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// A project card's "Generar Word / Excel" opens the report dialog; the files it writes through
// ExportManager are read back.
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppTestSupport.app

    /**
     * The parentheses in the name are escaped inside PDF strings and left out of the file name, as
     * the expected reporte_Predio_Norte_ shows.
     */
    private val project = Project(7, "Predio (Norte)", promovente = "Ejido San José", municipio = "Tepoztlán",
        folio = "F-01", observaciones = "Sin afectaciones")
    private val marked = Photo(1, "a.jpg", "Fachada norte", description = "Muro de piedra", latitude = 19.5,
        longitude = -99.25, projectId = 7)
    /**
     * includeInReport = false keeps this photo out of every report.
     */
    private val unmarked = Photo(2, "b.jpg", "Bodega oculta", projectId = 7, includeInReport = false)
    private val annotations = listOf(PhotoAnnotationSet(1, listOf(
        AnnotationShape(1, AnnotationShapeType.FLECHA, AnnotationColor.ROJO, 0.1f, 0.1f, 0.5f, 0.5f),
        AnnotationShape(2, AnnotationShapeType.TEXTO, AnnotationColor.VERDE, 0.2f, 0.8f, text = "Grieta"))))

    private fun png(file: java.io.File, w: Int, h: Int) = file.outputStream().use {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    private fun unzip(bytes: ByteArray): Map<String, ByteArray> {
        // A linked map keeps the entries in archive order.
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) { val e = zip.nextEntry ?: break; entries[e.name] = zip.readBytes() }
        }
        return entries
    }

    /** The strings shown with Tj, WinAnsi decoded and unescaped. */
    private fun pdfTexts(pdf: String) = Regex("""Td \(((?:\\.|[^\\)])*)\) Tj""").findAll(pdf)
        .map { String(it.groupValues[1].replace(Regex("""\\(.)"""), "$1").toByteArray(Charsets.ISO_8859_1), charset("windows-1252")) }
        .toList()

    private fun xmlText(bytes: ByteArray): String =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(bytes)).documentElement.textContent

    @Test
    fun dialogWritesPdfWordAndExcelWithLogoAndOnlyMarkedPhotos() {
        // The logo is 80 × 40, and both photo files hold 64 × 48 PNG data under .jpg names.
        png(BrandingManager.logoFile(app), 80, 40)
        png(PhotoFileManager.file(app, "a.jpg"), 64, 48)
        png(PhotoFileManager.file(app, "b.jpg"), 64, 48)
        val resolver = shadowOf(app.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        // Inserts get ids 1, 2 and 3 in call order, so files[0], [1] and [2] receive the PDF, DOCX
        // and XLSX in the loop's order below.
        val files = (1..3).map { ByteArrayOutputStream().also { s ->
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "$it"), s) } }
        ProjectStorage.save(app, listOf(project))
        PhotoStorage.save(app, listOf(marked, unmarked))
        AnnotationStorage.save(app, annotations)
        AppTestSupport.launch()
        compose.onNodeWithText("Proyectos").performScrollTo().performClick()
        val expected = listOf("PDF" to "pdf", "Word (.docx)" to "docx", "Excel (.xlsx)" to "xlsx")
        for ((label, ext) in expected) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Generar Word / Excel"))
            compose.onNodeWithText("Generar Word / Excel").performScrollTo().performClick()
            compose.onNodeWithText(label).performClick()
            // Choosing a format closes the dialog.
            compose.onNodeWithText("Cancelar").assertDoesNotExist()
            // The card shows the result line once the file is written off the main thread.
            val line = Regex("Reporte .+ guardado: Descargas/RaldedorGPS/reporte_Predio_Norte_\\d{8}_\\d{6}\\.$ext")
            val done = SemanticsMatcher("report line") { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.any { line.matches(it.text) } == true
            }
            // The main looper is run on each poll so the result posted from the writing thread
            // reaches the card.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodes(done).fetchSemanticsNodes().isNotEmpty() }
        }

        val pdf = String(files[0].toByteArray(), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.trimEnd().endsWith("%%EOF"))
        // The single marked photo fits on the first page under the header, so the file has one
        // page.
        assertEquals(1, Regex("/Type /Page\\b").findAll(pdf).count())
        // Two images: the logo and the one marked photo.
        assertEquals(2, Regex("/Subtype /Image").findAll(pdf).count())
        val texts = pdfTexts(pdf)
        listOf("INFORME FOTOGRÁFICO", "Predio (Norte)", "Ejido San José", "Tepoztlán", "F-01",
            "Foto 1: Fachada norte", "Muro de piedra", "19.500000°, -99.250000° (WGS84)").forEach {
            assertTrue(it, it in texts)
        }
        assertFalse(pdf.contains("Bodega"))

        val docx = unzip(files[1].toByteArray())
        // The exact entry set: two media files, one more would mean an extra image.
        assertEquals(setOf("[Content_Types].xml", "_rels/.rels", "word/document.xml", "word/_rels/document.xml.rels",
            "word/media/image1.jpg", "word/media/image2.jpg"), docx.keys)
        // The first two bytes are read big-endian: FF then D8 gives 0xFFD8. The source file was
        // written with PNG compression.
        assertEquals(0xFFD8, docx["word/media/image2.jpg"]!!.let { (it[0].toInt() and 0xFF shl 8) or (it[1].toInt() and 0xFF) })
        val doc = xmlText(docx["word/document.xml"]!!)
        listOf("Predio (Norte)", "Ejido San José", "Foto 1: Fachada norte", "Sin afectaciones").forEach { assertTrue(it, it in doc) }
        assertFalse(doc.contains("Bodega"))

        val xlsx = unzip(files[2].toByteArray())
        assertTrue(xlsx.keys.containsAll(listOf("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml",
            "xl/_rels/workbook.xml.rels", "xl/worksheets/sheet1.xml")))
        val sheet = String(xlsx["xl/worksheets/sheet1.xml"]!!)
        val rows = Regex("<row r=\"(\\d+)\">(.*?)</row>").findAll(sheet).map { it.groupValues[2] }.toList()
        // The rows after the one holding the No. header are the photo rows. Only the marked photo
        // has one.
        val photoRows = rows.dropWhile { !it.contains(">No.<") }.drop(1)
        assertEquals(1, photoRows.size)
        // The latitude is stored as the number 19.5 in a value cell.
        assertTrue(photoRows[0].contains("Fachada norte") && photoRows[0].contains("<v>19.5</v>"))
        // Parsing resolves XML escapes, so the accented name is matched as text rather than as raw
        // markup.
        assertTrue(xmlText(xlsx["xl/worksheets/sheet1.xml"]!!).contains("Ejido San José"))
        assertFalse(sheet.contains("Bodega"))
    }

    @Test
    fun pdfKeepsHeaderWithoutPhotosAndStartsNewPagesForMorePhotos() {
        // An unmarked photo and a photo of project 8 are both left out for project 7, so the
        // selection is empty.
        assertTrue(ReportGenerator.photosForReport(project, listOf(unmarked, marked.copy(projectId = 8))).isEmpty())
        // With no photos the PDF still carries the header: project name, promovente and
        // observaciones.
        val bare = String(ReportGenerator.buildPdf(project, null, emptyList(), 0L), Charsets.ISO_8859_1)
        assertEquals(0, Regex("/Subtype /Image").findAll(bare).count())
        assertTrue(pdfTexts(bare).containsAll(listOf("Predio (Norte)", "Ejido San José", "Sin afectaciones")))
        // A 4:3 photo is drawn 340 pt high: the first fits under the header, each further one needs a page.
        val three = (1..3).map { ReportPhoto(marked.copy(title = "Foto $it"), ReportImage(byteArrayOf(1), 400, 300)) }
        val paged = String(ReportGenerator.buildPdf(project, null, three, 0L), Charsets.ISO_8859_1)
        // With three pages and three image draws, each photo is drawn once.
        assertEquals(3, Regex("/Type /Page\\b").findAll(paged).count())
        assertEquals(3, Regex("/Im\\d Do").findAll(paged).count())
    }
}
