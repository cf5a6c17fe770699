/*
 * Turns the app's stored lists into export file contents and writes one of them out. exportAllData
 * picks a builder by format key and passes its text or bytes to ExportManager; a null path or any
 * exception becomes a failure message. The builders share small helpers: num shapes the number
 * text, isoUtc the times, openVertices and closedRing the polygon outline, and the escaping
 * helpers each format's strings, so the same item reads the same in every format. The only state
 * kept is one date formatter per thread.
 */
package com.raldedor.gps

import android.content.Context
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builders of the export formats (CSV, KML, KMZ, GeoJSON) for waypoints, tracks, polygons and
 * geotagged photos.
 *
 * Whatever the display settings (coordinate format, datum label, units), the files always hold
 * WGS84 decimal degrees, metres and ISO-8601 UTC times, as HelpTexts.CONFIGURACION promises.
 * Photos without both coordinates are left out. Tracks and polygons without points are left out
 * of the geometry formats; a track of one point becomes a Point, and a polygon of fewer than three
 * vertices becomes a Point or a LineString, because those formats reject shorter lines and rings.
 */
object DataExport {

    /**
     * Media types handed to ExportManager with each file; MIME_ZIP goes with the Shapefile
     * archive.
     */
    const val MIME_CSV = "text/csv"
    const val MIME_KML = "application/vnd.google-earth.kml+xml"
    const val MIME_KMZ = "application/vnd.google-earth.kmz"
    const val MIME_GEOJSON = "application/geo+json"
    const val MIME_ZIP = "application/zip"

    /**
     * Document name for KML and GeoJSON when no title is given; exportAllData passes none, so it
     * always uses this one.
     */
    private const val DEFAULT_TITLE = "Raldedor GPS"

    /**
     * Fifteen columns. Every row list in toCsv must keep this order and count, using an empty
     * string for unused columns.
     */
    val CSV_HEADER = listOf(
        "tipo", "id", "nombre", "vertice", "latitud", "longitud", "altitud", "hdop", "satelites",
        "fecha", "proyecto", "fuente", "actividad", "archivo", "descripcion"
    )

    // ── shared small helpers ─────────────────────────────────────────────────

    private val isoFormat = object : ThreadLocal<SimpleDateFormat>() {
        // SimpleDateFormat keeps mutable parse state, so each thread gets its own instance instead
        // of sharing one.
        override fun initialValue() =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                // Setting the zone to UTC is what makes the literal 'Z' in the pattern true.
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }

    /** ISO-8601 in UTC, e.g. 2024-05-01T17:03:00Z. */
    fun isoUtc(millis: Long): String = isoFormat.get()!!.format(Date(millis))

    /** Local time stamp for file names: yyyyMMdd_HHmmss. */
    fun fileStamp(millis: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(millis))

    /** Plain decimal text, never scientific notation nor a locale comma; trailing zeros dropped. */
    fun num(value: Double, decimals: Int): String =
        BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros()
            .toPlainString().let { if (it == "-0") "0" else it }

    /**
     * Seven decimals for latitude and longitude, so 40.41677512 becomes 40.4167751.
     * BigDecimal(Double) takes the exact binary value, so a number that looks half-way in decimal
     * may sit just below it and round down. NaN or infinity makes BigDecimal throw, and
     * exportAllData turns that into its failure message.
     */
    private fun coord(value: Double) = num(value, 7)
    /**
     * Altitude gets two decimals. Null stays null, so CSV writes an empty field and KML leaves the
     * Data entry out.
     */
    private fun alt(value: Double?) = value?.let { num(it, 2) }

    /** Letters (accents removed), digits, '-' and '_' only; never empty. */
    fun sanitizeFileName(name: String, fallback: String = "datos"): String {
        // NFD splits an accented letter into its base letter and combining marks, and the regex
        // removes the marks, so "Señal" becomes "Senal".
        val plain = Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        // Each run of other characters becomes one '_', which is trimmed from both ends. The text
        // is then cut to 40 characters and trimmed again, because the cut may end on '_'. "Ruta #1
        // (norte)" gives "Ruta_1_norte".
        val cleaned = plain.replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_').take(40).trim('_')
        // A name made only of other characters, such as "¿?", ends up empty and falls back, to
        // "datos" by default.
        return cleaned.ifEmpty { fallback }
    }

    /** One CSV field: quoted when it holds a comma, quote, CR or LF (quotes doubled). */
    fun csvField(value: String?): String {
        // Null is written as an empty field, the same as an empty string.
        val v = value ?: ""
        // Fields are quoted only when needed, so numbers and plain names stay bare. Embedded
        // quotes are doubled, so a"b becomes "a""b".
        return if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + v.replace("\"", "\"\"") + "\""
        } else v
    }

    /**
     * Every line, the header included, ends in CRLF.
     */
    fun csvLine(fields: List<String?>): String = fields.joinToString(",") { csvField(it) } + "\r\n"

    /** A ZIP holding each (name, bytes) part in order. */
    fun zipOf(parts: List<Pair<String, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the ZipOutputStream, which writes the central directory. toByteArray has to
        // come after this block to get the complete archive.
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in parts) {
                // Entries keep the given order and names. A repeated name makes ZipOutputStream
                // throw.
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** XML text/attribute escaping; characters XML 1.0 forbids are dropped. */
    fun xmlEscape(text: String): String {
        val sb = StringBuilder(text.length + 16)
        for (c in text) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                '\t', '\n', '\r' -> sb.append(c)
                else -> if (c >= ' ' && c != '\uFFFE' && c != '\uFFFF') sb.append(c)
            }
        }
        return sb.toString()
    }

    /** JSON string literal with quotes. */
    fun jsonString(text: String?): String {
        // Null gives the bare JSON literal null, not a quoted string.
        if (text == null) return "null"
        val sb = StringBuilder(text.length + 2).append('"')
        for (c in text) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ' || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format(Locale.US, "\\u%04x", c.code))
                } else sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    /**
     * Keeps only photos with both latitude and longitude. Every photo builder below goes through
     * it, which is what the !! on those fields relies on.
     */
    fun geoPhotos(photos: List<Photo>): List<Photo> =
        photos.filter { it.latitude != null && it.longitude != null }

    /**
     * A blank title falls back to defaultPhotoLabel of the photo's id.
     */
    fun photoName(p: Photo): String = p.title.ifBlank { defaultPhotoLabel(p.id) }

    /**
     * No project, or an id that no project has, gives an empty string. CSV writes it as an empty
     * field and KML leaves the Data entry out.
     */
    private fun projectName(projects: List<Project>, id: Int?): String =
        if (id == null) "" else projects.find { it.id == id }?.name ?: ""

    /** True when there is at least one thing with a position to export. */
    fun hasData(
        waypoints: List<Waypoint>, tracks: List<Track>, polygons: List<Polygon>, photos: List<Photo>
    ): Boolean = waypoints.isNotEmpty() || tracks.any { it.points.isNotEmpty() } ||
        polygons.any { it.points.isNotEmpty() } || geoPhotos(photos).isNotEmpty()

    /** Closed ring (first vertex repeated at the end), counter-clockwise in lon/lat. */
    fun closedRing(points: List<TrackPoint>): List<TrackPoint> {
        // Works on a copy; the caller's list is not changed.
        val ring = points.toMutableList()
        // The first vertex is appended only when there are at least two points and the ends
        // differ, so a ring that is already closed is not closed twice.
        if (ring.size > 1 && (ring.first().latitude != ring.last().latitude ||
                ring.first().longitude != ring.last().longitude)) {
            ring.add(ring.first())
        }
        // Shoelace sum with x = longitude and y = latitude; a positive sum means
        // counter-clockwise. For the square (0,0),(1,0),(1,1),(0,1), closed back to (0,0), the
        // terms are 0, 1, 1, 0, so twiceArea is 2 and the order stays. Listing the same square the
        // other way round gives -2, and the ring is reversed.
        var twiceArea = 0.0
        for (i in 0 until ring.size - 1) {
            twiceArea += ring[i].longitude * ring[i + 1].latitude -
                ring[i + 1].longitude * ring[i].latitude
        }
        // Reversing a closed ring keeps it closed. A zero area, as with collinear vertices, leaves
        // the order as given.
        if (twiceArea < 0) ring.reverse()
        return ring
    }

    /** Polygons drop a repeated closing vertex before rows are counted. */
    private fun openVertices(points: List<TrackPoint>): List<TrackPoint> =
        if (points.size > 1 && points.first().latitude == points.last().latitude &&
            points.first().longitude == points.last().longitude) points.dropLast(1) else points

    // ── CSV ──────────────────────────────────────────────────────────────────

    /**
     * One table: a row per waypoint and per geotagged photo, and a row per vertex (1-based
     * "vertice") for tracks and polygons. Lines end in CRLF; ExportManager adds the UTF-8 BOM.
     */
    fun toCsv(
        waypoints: List<Waypoint>,
        tracks: List<Track>,
        polygons: List<Polygon>,
        photos: List<Photo>,
        projects: List<Project>
    ): String {
        val sb = StringBuilder()
        // The header is written first even when some kinds have no rows.
        sb.append(csvLine(CSV_HEADER))
        // Waypoints and photos get an empty vertice column; only tracks and polygons number their
        // points.
        for (w in waypoints) {
            sb.append(csvLine(listOf(
                "waypoint", w.id.toString(), w.name, "", coord(w.latitude), coord(w.longitude),
                alt(w.altitude), w.hdop?.let { num(it, 2) }, w.satellites?.toString(),
                isoUtc(w.timestamp), projectName(projects, w.projectId), w.source, "", "", ""
            )))
        }
        // A track with no points writes no rows, so it is absent from the CSV too.
        for (t in tracks) {
            val project = projectName(projects, t.projectId)
            // vertice counts from 1, so the third point gets "3".
            t.points.forEachIndexed { i, p ->
                sb.append(csvLine(listOf(
                    "track", t.id.toString(), t.name, (i + 1).toString(), coord(p.latitude),
                    coord(p.longitude), alt(p.altitude), "", "", isoUtc(p.timestamp), project,
                    t.source, t.activityType, "", ""
                )))
            }
        }
        for (poly in polygons) {
            val project = projectName(projects, poly.projectId)
            // The repeated closing vertex is dropped first, so a triangle stored as four points
            // with the first repeated writes three rows.
            openVertices(poly.points).forEachIndexed { i, p ->
                sb.append(csvLine(listOf(
                    "poligono", poly.id.toString(), poly.name, (i + 1).toString(),
                    coord(p.latitude), coord(p.longitude), alt(p.altitude), "", "",
                    isoUtc(p.timestamp), project, poly.source, "", "", ""
                )))
            }
        }
        for (p in geoPhotos(photos)) {
            // Blank texts are skipped and the rest are joined with " | ": description "Muro" with
            // empty observaciones gives "Muro".
            val text = listOf(p.description, p.observaciones).filter { it.isNotBlank() }
                .joinToString(" | ")
            sb.append(csvLine(listOf(
                "foto", p.id.toString(), photoName(p), "", coord(p.latitude!!), coord(p.longitude!!),
                alt(p.altitude), p.hdop?.let { num(it, 2) }, p.satellites?.toString(),
                isoUtc(p.timestamp), projectName(projects, p.projectId), p.source, "", p.fileName,
                text
            )))
        }
        return sb.toString()
    }

    // ── KML ──────────────────────────────────────────────────────────────────

    private fun kmlTuple(p: TrackPoint, withAlt: Boolean): String =
        coord(p.longitude) + "," + coord(p.latitude) + if (withAlt) "," + alt(p.altitude) else ""

    /**
     * Altitude is written only when every point has one, so all tuples of one element have the
     * same dimension. A single missing altitude drops altitude for the whole line.
     */
    private fun kmlTuples(points: List<TrackPoint>): String {
        val withAlt = points.all { it.altitude != null }
        return points.joinToString(" ") { kmlTuple(it, withAlt) }
    }

    /**
     * The size check comes first, so a one-vertex polygon is a Point. An empty list would fall
     * through to a LineString with no coordinates, which is why callers filter out empty tracks
     * and polygons.
     */
    private fun kmlGeometry(points: List<TrackPoint>, polygon: Boolean): String = when {
        points.size == 1 -> "<Point><coordinates>${kmlTuples(points)}</coordinates></Point>"
        polygon && points.size >= 3 -> "<Polygon><outerBoundaryIs><LinearRing><coordinates>" +
            kmlTuples(closedRing(points)) + "</coordinates></LinearRing></outerBoundaryIs></Polygon>"
        else -> "<LineString><tessellate>1</tessellate><coordinates>${kmlTuples(points)}" +
            "</coordinates></LineString>"
    }

    /**
     * Children are appended as name, description, time, style, data, then geometry, following the
     * element order of KML's schema for a Placemark.
     */
    private fun StringBuilder.placemark(
        name: String,
        style: String,
        data: List<Pair<String, String?>>,
        time: String,
        geometry: String,
        description: String = ""
    ) {
        append("<Placemark><name>").append(xmlEscape(name)).append("</name>")
        // A blank description writes no element.
        if (description.isNotBlank()) {
            append("<description>").append(xmlEscape(description)).append("</description>")
        }
        append(time)
        append("<styleUrl>#").append(style).append("</styleUrl><ExtendedData>")
        for ((key, value) in data) {
            // Null or empty values write no Data entry, so an absent field is left out rather than
            // shown empty.
            if (value.isNullOrEmpty()) continue
            append("<Data name=\"").append(xmlEscape(key)).append("\"><value>")
                .append(xmlEscape(value)).append("</value></Data>")
        }
        append("</ExtendedData>").append(geometry).append("</Placemark>\n")
    }

    /**
     * A single instant, used for waypoints, polygons and photos; tracks use a TimeSpan instead.
     */
    private fun whenTag(millis: Long) = "<TimeStamp><when>${isoUtc(millis)}</when></TimeStamp>"

    /** KML 2.2 Document: folders of Placemarks; coordinates are lon,lat[,alt]. */
    fun toKml(
        waypoints: List<Waypoint>,
        tracks: List<Track>,
        polygons: List<Polygon>,
        photos: List<Photo>,
        projects: List<Project>,
        title: String = DEFAULT_TITLE
    ): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n")
        sb.append("<name>").append(xmlEscape(title)).append("</name>\n")
        // These style ids must match the style names passed to placemark, which refers to them as
        // #waypoint, #foto, #track and #poligono.
        sb.append("<Style id=\"waypoint\"><IconStyle><color>ff00a5ff</color></IconStyle></Style>\n")
        sb.append("<Style id=\"foto\"><IconStyle><color>ffff901e</color></IconStyle></Style>\n")
        sb.append("<Style id=\"track\"><LineStyle><color>ff0000ff</color><width>3</width>" +
            "</LineStyle></Style>\n")
        sb.append("<Style id=\"poligono\"><LineStyle><color>ff00ffff</color><width>2</width>" +
            "</LineStyle><PolyStyle><color>5500ffff</color></PolyStyle></Style>\n")

        // Each folder is written only when it has content, so an export without photos has no
        // Fotos folder.
        if (waypoints.isNotEmpty()) {
            sb.append("<Folder><name>Waypoints</name>\n")
            for (w in waypoints) {
                // Each waypoint is wrapped as a TrackPoint so it can reuse kmlGeometry, which
                // gives a Point for one point.
                val p = TrackPoint(w.latitude, w.longitude, w.altitude, w.timestamp)
                sb.placemark(
                    w.name, "waypoint",
                    listOf(
                        "tipo" to "waypoint", "id" to w.id.toString(),
                        "fecha" to isoUtc(w.timestamp),
                        "proyecto" to projectName(projects, w.projectId),
                        "altitud" to alt(w.altitude), "hdop" to w.hdop?.let { num(it, 2) },
                        "satelites" to w.satellites?.toString(), "fuente" to w.source
                    ),
                    whenTag(w.timestamp), kmlGeometry(listOf(p), false)
                )
            }
            sb.append("</Folder>\n")
        }
        val drawnTracks = tracks.filter { it.points.isNotEmpty() }
        if (drawnTracks.isNotEmpty()) {
            sb.append("<Folder><name>Tracks</name>\n")
            for (t in drawnTracks) {
                // With no endTime, the span ends at the last point's timestamp.
                val end = t.endTime ?: t.points.last().timestamp
                sb.placemark(
                    t.name, "track",
                    listOf(
                        "tipo" to "track", "id" to t.id.toString(),
                        "fecha" to isoUtc(t.startTime),
                        "proyecto" to projectName(projects, t.projectId),
                        "puntos" to t.points.size.toString(), "actividad" to t.activityType,
                        "fuente" to t.source
                    ),
                    "<TimeSpan><begin>${isoUtc(t.startTime)}</begin><end>${isoUtc(end)}</end></TimeSpan>",
                    kmlGeometry(t.points, false)
                )
            }
            sb.append("</Folder>\n")
        }
        val drawnPolygons = polygons.filter { it.points.isNotEmpty() }
        if (drawnPolygons.isNotEmpty()) {
            sb.append("<Folder><name>Polígonos</name>\n")
            for (poly in drawnPolygons) {
                // Opened here for the vertex count, then closed again by closedRing inside
                // kmlGeometry. A triangle stored closed as four points counts as 3 vertices.
                val vertices = openVertices(poly.points)
                sb.placemark(
                    poly.name, "poligono",
                    listOf(
                        "tipo" to "poligono", "id" to poly.id.toString(),
                        "fecha" to isoUtc(poly.createdAt),
                        "proyecto" to projectName(projects, poly.projectId),
                        "vertices" to vertices.size.toString(), "fuente" to poly.source
                    ),
                    whenTag(poly.createdAt), kmlGeometry(vertices, true)
                )
            }
            sb.append("</Folder>\n")
        }
        val located = geoPhotos(photos)
        if (located.isNotEmpty()) {
            sb.append("<Folder><name>Fotos</name>\n")
            for (ph in located) {
                val p = TrackPoint(ph.latitude!!, ph.longitude!!, ph.altitude, ph.timestamp)
                sb.placemark(
                    photoName(ph), "foto",
                    listOf(
                        "tipo" to "foto", "id" to ph.id.toString(),
                        "fecha" to isoUtc(ph.timestamp),
                        "proyecto" to projectName(projects, ph.projectId),
                        "altitud" to alt(ph.altitude), "archivo" to ph.fileName,
                        "observaciones" to ph.observaciones, "fuente" to ph.source
                    ),
                    whenTag(ph.timestamp), kmlGeometry(listOf(p), false), ph.description
                )
            }
            sb.append("</Folder>\n")
        }
        sb.append("</Document>\n</kml>\n")
        return sb.toString()
    }

    /** KMZ: a ZIP holding doc.kml. */
    fun toKmz(
        waypoints: List<Waypoint>,
        tracks: List<Track>,
        polygons: List<Polygon>,
        photos: List<Photo>,
        projects: List<Project>,
        title: String = DEFAULT_TITLE
    ): ByteArray = zipOf(listOf("doc.kml" to toKml(waypoints, tracks, polygons, photos, projects, title)
        .toByteArray(Charsets.UTF_8)))

    // ── GeoJSON ──────────────────────────────────────────────────────────────

    private fun jsonPosition(p: TrackPoint, withAlt: Boolean): String =
        "[" + coord(p.longitude) + "," + coord(p.latitude) +
            (if (withAlt) "," + alt(p.altitude) else "") + "]"

    /**
     * Same all-or-nothing altitude rule as kmlTuples, so a LineString never mixes 2- and 3-value
     * positions.
     */
    private fun jsonPositions(points: List<TrackPoint>): String {
        val withAlt = points.all { it.altitude != null }
        return points.joinToString(",", "[", "]") { jsonPosition(it, withAlt) }
    }

    /**
     * The single-point case checks only that one point's altitude.
     */
    private fun jsonGeometry(points: List<TrackPoint>, polygon: Boolean): String = when {
        points.size == 1 ->
            "{\"type\":\"Point\",\"coordinates\":" +
                jsonPosition(points[0], points[0].altitude != null) + "}"
        // A GeoJSON Polygon holds a list of rings, so the one outer ring is wrapped in one more
        // array.
        polygon && points.size >= 3 ->
            "{\"type\":\"Polygon\",\"coordinates\":[" + jsonPositions(closedRing(points)) + "]}"
        else -> "{\"type\":\"LineString\",\"coordinates\":" + jsonPositions(points) + "}"
    }

    /**
     * Ints and Longs are written bare. Every Double, altitude and hdop included, goes through num
     * with 7 decimals, so these properties can carry more digits than the 2 used in CSV and KML.
     * Anything else becomes a JSON string.
     */
    private fun jsonValue(v: Any?): String = when (v) {
        null -> "null"
        is Int, is Long -> v.toString()
        is Double -> num(v, 7)
        else -> jsonString(v.toString())
    }

    private fun StringBuilder.feature(geometry: String, properties: List<Pair<String, Any?>>) {
        // Before the first feature the buffer ends with the '[' of "features":[, so no comma is
        // written. Every later feature follows a '}' and gets one.
        if (!endsWith("[")) append(",")
        append("\n{\"type\":\"Feature\",\"geometry\":").append(geometry)
        append(",\"properties\":")
        // Null property values are kept as JSON null, whereas KML leaves them out.
        append(properties.joinToString(",", "{", "}") { (k, v) -> jsonString(k) + ":" + jsonValue(v) })
        append("}")
    }

    /** RFC 7946 FeatureCollection: positions are [lon, lat(, alt)], rings closed and CCW. */
    fun toGeoJson(
        waypoints: List<Waypoint>,
        tracks: List<Track>,
        polygons: List<Polygon>,
        photos: List<Photo>,
        projects: List<Project>,
        title: String = DEFAULT_TITLE
    ): String {
        val sb = StringBuilder()
        // The title goes through jsonString, so quotes in it cannot break the document.
        sb.append("{\"type\":\"FeatureCollection\",\"name\":").append(jsonString(title))
        sb.append(",\"features\":[")
        // Every waypoint has a position, so all of them are written. Tracks and polygons without
        // points are skipped, and photos are filtered by geoPhotos.
        for (w in waypoints) {
            sb.feature(
                jsonGeometry(listOf(TrackPoint(w.latitude, w.longitude, w.altitude)), false),
                listOf(
                    "name" to w.name, "tipo" to "waypoint", "id" to w.id,
                    "fecha" to isoUtc(w.timestamp), "proyecto" to projectName(projects, w.projectId),
                    "altitud" to w.altitude, "hdop" to w.hdop, "satelites" to w.satellites,
                    "fuente" to w.source
                )
            )
        }
        for (t in tracks.filter { it.points.isNotEmpty() }) {
            sb.feature(
                jsonGeometry(t.points, false),
                listOf(
                    "name" to t.name, "tipo" to "track", "id" to t.id,
                    "fecha" to isoUtc(t.startTime),
                    "fin" to isoUtc(t.endTime ?: t.points.last().timestamp),
                    "proyecto" to projectName(projects, t.projectId),
                    "puntos" to t.points.size, "actividad" to t.activityType, "fuente" to t.source
                )
            )
        }
        for (poly in polygons.filter { it.points.isNotEmpty() }) {
            // The vertex count and the ring use the opened list, as in KML.
            val vertices = openVertices(poly.points)
            sb.feature(
                jsonGeometry(vertices, true),
                listOf(
                    "name" to poly.name, "tipo" to "poligono", "id" to poly.id,
                    "fecha" to isoUtc(poly.createdAt),
                    "proyecto" to projectName(projects, poly.projectId),
                    "vertices" to vertices.size, "fuente" to poly.source
                )
            )
        }
        for (ph in geoPhotos(photos)) {
            sb.feature(
                jsonGeometry(listOf(TrackPoint(ph.latitude!!, ph.longitude!!, ph.altitude)), false),
                listOf(
                    "name" to photoName(ph), "tipo" to "foto", "id" to ph.id,
                    "fecha" to isoUtc(ph.timestamp), "proyecto" to projectName(projects, ph.projectId),
                    "altitud" to ph.altitude, "archivo" to ph.fileName,
                    "descripcion" to ph.description, "observaciones" to ph.observaciones,
                    "fuente" to ph.source
                )
            )
        }
        // Closes the array and the object. With no features this still gives a valid empty
        // features array.
        sb.append("\n]}\n")
        return sb.toString()
    }

    /** Shapefile ZIP; tracks and polygons without points are left out (the generator needs one). */
    fun toShapefileZip(
        waypoints: List<Waypoint>,
        tracks: List<Track>,
        polygons: List<Polygon>,
        photos: List<Photo>,
        projects: List<Project>
    ): ByteArray? = ShapefileGenerator.generateShapefileZip(
        waypoints,
        tracks.filter { it.points.isNotEmpty() },
        polygons.filter { it.points.isNotEmpty() },
        geoPhotos(photos),
        projects
    )
}

/**
 * Exports every saved waypoint, track, polygon and geotagged photo in one format ("CSV", "KML",
 * "KMZ", "GEOJSON" or "SHP") to Descargas/RaldedorGPS through ExportManager, and returns the status
 * line to show. It does blocking file I/O: call it off the main thread when the data is large.
 */
fun exportAllData(
    context: Context,
    format: String,
    waypoints: List<Waypoint>,
    tracks: List<Track>,
    polygons: List<Polygon>,
    photos: List<Photo>,
    projects: List<Project>
): String {
    // Checked before the format is read, so empty storage gives this message for every format,
    // unknown ones included.
    if (!DataExport.hasData(waypoints, tracks, polygons, photos)) {
        return "No hay datos guardados para exportar."
    }
    // Spaces and case are ignored, so " kml " selects KML.
    val key = format.trim().uppercase(Locale.ROOT)
    // The label only names the format in the failure message; an unknown key is echoed back
    // upper-cased.
    val label = when (key) {
        "GEOJSON" -> "GeoJSON"
        "SHP" -> "Shapefile"
        else -> key
    }
    // A local yyyyMMdd_HHmmss stamp gives exports made in different seconds different file names.
    val base = "raldedor_datos_" + DataExport.fileStamp()
    // Any exception while building or writing becomes a null path and is reported the same way as
    // a null from ExportManager.
    val path: String? = try {
        // An unrecognised key falls through to null and gets the failure message.
        when (key) {
            "CSV" -> ExportManager.exportText(
                context, "$base.csv", DataExport.MIME_CSV,
                DataExport.toCsv(waypoints, tracks, polygons, photos, projects)
            )
            "KML" -> ExportManager.exportText(
                context, "$base.kml", DataExport.MIME_KML,
                DataExport.toKml(waypoints, tracks, polygons, photos, projects)
            )
            "KMZ" -> ExportManager.exportBytes(
                context, "$base.kmz", DataExport.MIME_KMZ,
                DataExport.toKmz(waypoints, tracks, polygons, photos, projects)
            )
            "GEOJSON" -> ExportManager.exportText(
                context, "$base.geojson", DataExport.MIME_GEOJSON,
                DataExport.toGeoJson(waypoints, tracks, polygons, photos, projects)
            )
            "SHP" -> DataExport.toShapefileZip(waypoints, tracks, polygons, photos, projects)
                ?.let {
                    // A null from the Shapefile generator skips the write and leaves path null.
                    ExportManager.exportBytes(context, "${base}_shp.zip", DataExport.MIME_ZIP, it)
                }
            else -> null
        }
    } catch (e: Exception) {
        null
    }
    return if (path != null) "Exportado: $path" else "No se pudo exportar $label."
}
