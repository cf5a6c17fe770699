/*
 * Checks the KML, KMZ, GeoJSON and CSV output of DataExport on one fixed set of records in project
 * 7. The records are a waypoint whose name needs XML escaping, a two-point track whose name holds
 * a comma and quotes, an open three-vertex polygon, a photo with a two-line description and a
 * photo with no position. The KML is parsed back with a DOM parser and the CSV with parseCsv, so
 * the assertions compare decoded values rather than raw text where escaping matters. The tests
 * expect longitude-first coordinates, closed polygon rings and the photo without a position left
 * out.
 */
package com.raldedor.gps

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataExportTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    private val project = Project(7, "Predio Norte")
    /**
     * Timestamp 0 must come out as the epoch in GeoJSON, and the name needs &, < and > escaped in
     * XML.
     */
    private val wp = Waypoint(1, "Pozo & <Norte>", 19.5, -99.25, 2240.0, timestamp = 0L, projectId = 7)
    private val track = Track(
        2, "Camino, \"viejo\"",
        listOf(TrackPoint(19.5, -99.25, null, 0L), TrackPoint(19.6, -99.2, null, 1_000L)),
        0L, 1_000L, projectId = 7
    )
    /**
     * Three vertices with no closing repeat; the exports are expected to add the first vertex
     * again, which gives four.
     */
    private val poly = Polygon(
        3, "Lote",
        listOf(TrackPoint(19.0, -99.0), TrackPoint(19.0, -98.9), TrackPoint(19.1, -98.9)),
        projectId = 7
    )
    /**
     * The newline in the description forces a quoted, multi-line CSV field.
     */
    private val photo = Photo(4, "f4.jpg", description = "línea 1\nlínea 2", latitude = 19.4,
        longitude = -99.1, timestamp = 0L, projectId = 7)
    /**
     * No position is given, so every export is expected to leave this photo out.
     */
    private val photoNoGps = Photo(5, "f5.jpg", projectId = 7)

    /**
     * A second project in the lookup list, so the name must be found by id 7 and not taken from
     * the first entry by default.
     */
    private val all = listOf(project, Project(8, "Otro"))

    /** Minimal RFC 4180 reader: quoted fields may hold commas, doubled quotes and newlines. */
    private fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>(); val f = StringBuilder(); var quoted = false; var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Inside quotes, a doubled quote is one literal quote; this i++ and the one below
                // skip both characters.
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { f.append('"'); i++ }
                // Any other quote switches quoted mode and is not kept in the field.
                c == '"' -> quoted = !quoted
                !quoted && c == ',' -> { row.add(f.toString()); f.clear() }
                // A CR outside quotes is dropped, so CRLF and LF line ends parse the same.
                !quoted && c == '\r' -> {}
                // A newline outside quotes ends both the field and the row; inside quotes it stays
                // in the field, as the photo description needs.
                !quoted && c == '\n' -> { row.add(f.toString()); f.clear(); rows.add(row); row = mutableListOf() }
                else -> f.append(c)
            }
            i++
        }
        // A last row without a trailing newline is never added, so the export must end every row
        // with a newline.
        return rows
    }

    @Test
    fun kmlAndGeoJsonUseLonLatEscapeNamesAndCloseRings() {
        val kml = DataExport.toKml(listOf(wp), listOf(track), listOf(poly), listOf(photo, photoNoGps), all)
        assertTrue(kml.contains("<name>Pozo &amp; &lt;Norte&gt;</name>"))
        // Well-formed XML; the escaped name reads back as typed.
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(ByteArrayInputStream(kml.toByteArray()))
        val marks = doc.getElementsByTagName("Placemark")
        // Waypoint, track, polygon and the photo with a position make four placemarks.
        assertEquals(4, marks.length) // the photo without GPS stays out
        val names = doc.getElementsByTagName("name").let { n -> (0 until n.length).map { n.item(it).textContent } }
        assertTrue("Pozo & <Norte>" in names)
        // In order: waypoint Point, track LineString, polygon LinearRing, photo Point.
        val coords = doc.getElementsByTagName("coordinates").let { n -> (0 until n.length).map { n.item(it).textContent.trim() } }
        // Coordinates are lon,lat with an optional altitude: the waypoint's 2240.0 is written as
        // 2240, and the track's null altitudes are left out.
        assertEquals(listOf("-99.25,19.5,2240", "-99.25,19.5 -99.2,19.6"), coords.take(2))
        assertEquals("LinearRing", doc.getElementsByTagName("coordinates").item(2).parentNode.nodeName)
        val ring = coords[2].split(" ")
        // Three vertices plus the repeated first one.
        assertEquals(4, ring.size)
        assertEquals(ring.first(), ring.last())

        val kmz = ZipInputStream(ByteArrayInputStream(DataExport.toKmz(listOf(wp), emptyList(),
            emptyList(), emptyList(), all)))
        // The KML must be the first entry in the KMZ archive, named doc.kml.
        assertEquals("doc.kml", kmz.nextEntry!!.name)

        val geo = JSONObject(DataExport.toGeoJson(listOf(wp), listOf(track), listOf(poly), listOf(photo, photoNoGps), all))
        assertEquals("FeatureCollection", geo.getString("type"))
        val features = geo.getJSONArray("features")
        assertEquals(4, features.length())
        val point = features.getJSONObject(0)
        assertEquals(-99.25, point.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 0.0)
        assertEquals(19.5, point.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 0.0)
        val props = point.getJSONObject("properties")
        assertEquals("Pozo & <Norte>", props.getString("name"))
        assertEquals("waypoint", props.getString("tipo"))
        assertEquals("Predio Norte", props.getString("proyecto"))
        // Timestamp 0 is the epoch, written in UTC ISO-8601 form.
        assertEquals("1970-01-01T00:00:00Z", props.getString("fecha"))
        val polygon = features.getJSONObject(2).getJSONObject("geometry")
        assertEquals("Polygon", polygon.getString("type"))
        val outer = polygon.getJSONArray("coordinates").getJSONArray(0)
        assertEquals(4, outer.length())
        // The GeoJSON ring is closed too: its first and fourth positions serialise identically.
        assertEquals(outer.getJSONArray(0).toString(), outer.getJSONArray(3).toString())
        assertEquals(-99.0, outer.getJSONArray(0).getDouble(0), 0.0)
    }

    @Test
    fun csvQuotesFieldsAndWritesOneRowPerVertex() {
        val csv = DataExport.toCsv(listOf(wp), listOf(track), listOf(poly), listOf(photo, photoNoGps), all)
        // Raw-text check: the field with a comma and quotes is wrapped in quotes, and each inner
        // quote is doubled.
        assertTrue(csv.contains(",\"Camino, \"\"viejo\"\"\","))
        val rows = parseCsv(csv)
        assertEquals(DataExport.CSV_HEADER, rows[0])
        // One row for the waypoint, one per track point (2), one per polygon vertex (3, with no
        // closing repeat) and one for the photo with a position.
        assertEquals(listOf("waypoint", "track", "track", "poligono", "poligono", "poligono", "foto"),
            rows.drop(1).map { it[0] })
        assertTrue(rows.all { it.size == DataExport.CSV_HEADER.size })
        assertEquals("Camino, \"viejo\"", rows[2][2])
        // Column 3 numbers the polygon vertices from 1.
        assertEquals(listOf("1", "2", "3"), rows.filter { it[0] == "poligono" }.map { it[3] })
        assertEquals(listOf("19.5", "-99.25"), rows[1].subList(4, 6))
        // Row 7 is the photo, and column 14 keeps the newline of its description.
        assertEquals("línea 1\nlínea 2", rows[7][14])

        // A track with no points produces exactly one message through the callback.
        assertEquals("El track no tiene puntos.",
            mutableListOf<String>().also { out -> exportTrackFile(track.copy(points = emptyList()), context) { out.add(it) } }.single())
    }
}
