/*
 * Converts waypoints, geo-tagged photos, tracks and polygons into up to three ESRI Shapefile
 * layers and packs them into an in-memory ZIP. generateShapefileZip turns each group into
 * longitude/latitude lists and passes them to buildPointShp or buildLineOrPolygonShp, which return
 * the .shp and .shx bytes. It then builds the attribute table with buildDbf, and addLayerToZip
 * writes the five files of each layer. Row order is the only link between geometry and attributes:
 * the i-th shape, the i-th index entry and the i-th dBase row describe the same feature, so all
 * three lists must be built from the same sequence.
 */
package com.raldedor.gps

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Generates Shapefile layers (.shp + .shx + .dbf + .prj + .cpg) with all
 * project geometries (waypoints, tracks, polygons) and bundles them
 * in a ZIP.
 */
object ShapefileGenerator {

    /**
     * The byte-order helpers exist because the shapefile format mixes encodings: record numbers,
     * lengths and offsets are big-endian, while shape types and coordinates are little-endian.
     */
    private fun beInt32(v: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(v).array()
    private fun leInt32(v: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    /**
     * The value is cut to a Short, which keeps its low 16 bits, so unsigned values up to 65535
     * still come out correctly.
     */
    private fun leInt16(v: Int): ByteArray =
        ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v.toShort()).array()
    private fun leDouble(v: Double): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(v).array()

    /** Build a .shp header (100 bytes). `fileLengthWords` in 16-bit words, big-endian. */
    @Throws(IOException::class)
    private fun shpHeader(fileLengthWords: Int, shapeType: Int,
                          xmin: Double, ymin: Double, xmax: Double, ymax: Double): ByteArray {
        // Layout is 4 + 20 + 4 + 4 + 4 + 4×8 + 4×8 = 100 bytes, which is why record offsets
        // elsewhere start at 50 words.
        val b = ByteArrayOutputStream()
        b.write(beInt32(9994))        // file code
        b.write(ByteArray(20) { 0 })  // unused 5 ints
        // Total file length including this header, counted in 16-bit words. The .shp and .shx
        // callers each pass their own value.
        b.write(beInt32(fileLengthWords))
        b.write(leInt32(1000))        // version
        b.write(leInt32(shapeType))
        b.write(leDouble(xmin))
        b.write(leDouble(ymin))
        b.write(leDouble(xmax))
        b.write(leDouble(ymax))
        // Zmin, Zmax, Mmin, Mmax — always 0.0 for 2D
        b.write(leDouble(0.0))
        b.write(leDouble(0.0))
        b.write(leDouble(0.0))
        b.write(leDouble(0.0))
        return b.toByteArray()
    }

    /** Build POINT (shapeType 1) shp+shx for waypoints AND photos. */
    private fun buildPointShp(points: List<Pair<Double, Double>>): Pair<ByteArray, ByteArray> {
        val content = ByteArrayOutputStream()   // shp body
        val shx = ByteArrayOutputStream()       // shx body
        // The bounding box stays all zero if the list is empty; generateShapefileZip only calls
        // this with at least one point.
        var xmin = 0.0; var ymin = 0.0; var xmax = 0.0; var ymax = 0.0
        var offsetWords = 50  // first record starts at byte 100 → 50 words

        // The shape number written for each point (i + 1) follows list order, so the caller's
        // dBase rows must use the same order.
        for ((i, p) in points.withIndex()) {
            val (lon, lat) = p
            // The first point seeds the box; after that the box only widens.
            if (i == 0) { xmin = lon; xmax = lon; ymin = lat; ymax = lat }
            else {
                if (lon < xmin) xmin = lon
                if (lon > xmax) xmax = lon
                if (lat < ymin) ymin = lat
                if (lat > ymax) ymax = lat
            }
            // Record: [recordNumber (BE int)] [contentLength (BE int, in 16-bit words)] [content]
            // content: shapeType (LE int = 1) + x (LE double) + y (LE double) = 20 bytes = 10 words
            content.write(beInt32(i + 1))
            content.write(beInt32(10))
            content.write(leInt32(1))
            content.write(leDouble(lon))
            content.write(leDouble(lat))
            // shx entry: offset (BE int) + content length (BE int)
            shx.write(beInt32(offsetWords))
            shx.write(beInt32(10))
            // Example: the first record sits at word 50, the second at 64, the third at 78. After
            // three points offsetWords is 92, which is 184 bytes = 100 header + 3 × 28.
            offsetWords += 4 + 10  // record header (8 bytes = 4 words) + content (10 words)
        }

        val shpBuf = ByteArrayOutputStream()
        // After the loop, offsetWords equals the whole .shp length in words, so it doubles as the
        // header's file length.
        shpBuf.write(shpHeader(offsetWords, 1, xmin, ymin, xmax, ymax))
        shpBuf.write(content.toByteArray())
        // Index length = 50 header words + 4 words (8 bytes) per entry. With three points this
        // gives 62 words, or 124 bytes.
        val shxTotalLen = 50 + points.size * 4  // header + entries
        val shxBuf = ByteArrayOutputStream()
        shxBuf.write(shpHeader(shxTotalLen, 1, xmin, ymin, xmax, ymax))
        shxBuf.write(shx.toByteArray())
        return Pair(shpBuf.toByteArray(), shxBuf.toByteArray())
    }

    /** Signed area of a polygon ring (shoelace). Positive → counter-clockwise. */
    private fun signedArea(ring: List<Pair<Double, Double>>): Double {
        var area = 0.0
        val n = ring.size
        for (i in 0 until n) {
            val (x1, y1) = ring[i]
            // The modulo wraps the last vertex back to the first, so an open ring is also summed
            // as closed. For an already-closed ring, the duplicate pair adds 0.
            val (x2, y2) = ring[(i + 1) % n]
            area += x1 * y2 - x2 * y1
        }
        // Example: the square (0,0),(1,0),(1,1),(0,1) gives terms 0 + 1 + 1 + 0 = 2, so the area
        // is 1. Positive means counter-clockwise.
        return area / 2.0
    }

    /** Build POLYLINE (shapeType 3) or POLYGON (shapeType 5) shp+shx. */
    private fun buildLineOrPolygonShp(shapes: List<List<Pair<Double, Double>>>,
                                      shapeType: Int): Pair<ByteArray, ByteArray> {
        val content = ByteArrayOutputStream()
        val shx = ByteArrayOutputStream()
        var xmin = 0.0; var ymin = 0.0; var xmax = 0.0; var ymax = 0.0
        var offsetWords = 50
        var first = true

        for ((i, rawShape) in shapes.withIndex()) {
            // For POLYGON: close the ring and force clockwise winding (outer ring).
            val shape = rawShape.toMutableList()
            // Only polygons are altered; polylines are written exactly as given.
            if (shapeType == 5) {
                if (shape.isNotEmpty() && shape.first() != shape.last()) {
                    shape.add(shape.first())
                }
                // A positive area means counter-clockwise, so the ring is reversed to run
                // clockwise, which marks an outer ring.
                if (signedArea(shape) > 0) shape.reverse()
            }
            // Each shape needs at least one point, because min() and max() throw
            // NoSuchElementException on an empty list.
            val xs = shape.map { it.first }
            val ys = shape.map { it.second }
            val sxMin = xs.min(); val sxMax = xs.max()
            val syMin = ys.min(); val syMax = ys.max()

            // The layer box starts from the first shape's own box. Using a flag instead of i keeps
            // it separate from the record numbering.
            if (first) { xmin = sxMin; xmax = sxMax; ymin = syMin; ymax = syMax; first = false }
            else {
                if (sxMin < xmin) xmin = sxMin
                if (sxMax > xmax) xmax = sxMax
                if (syMin < ymin) ymin = syMin
                if (syMax > ymax) ymax = syMax
            }

            // Example: a closed triangle has 4 points, so contentLen = (48 + 4 × 16) / 2 = 56
            // words. The fixed 48 bytes are type, box, part count, point count and one part index.
            val numPoints = shape.size
            // Each polyline/polygon is 1 part (numParts=1)
            // shapeType + box + numParts + numPoints + parts[1] + points, in 16-bit words
            val contentLen = (4 + 32 + 4 + 4 + 4 + numPoints * 16) / 2

            content.write(beInt32(i + 1))
            content.write(beInt32(contentLen))
            content.write(leInt32(shapeType))
            content.write(leDouble(sxMin))
            content.write(leDouble(syMin))
            content.write(leDouble(sxMax))
            content.write(leDouble(syMax))
            content.write(leInt32(1))         // numParts
            content.write(leInt32(numPoints)) // numPoints
            // With a single part, the parts array holds only the start index 0.
            content.write(leInt32(0))         // part 0 starts at point 0
            for ((lon, lat) in shape) {
                content.write(leDouble(lon))
                content.write(leDouble(lat))
            }

            shx.write(beInt32(offsetWords))
            shx.write(beInt32(contentLen))
            // Moves past the 8-byte record header (4 words) and this record's content, giving the
            // next record's offset.
            offsetWords += 4 + contentLen
        }

        val shpBuf = ByteArrayOutputStream()
        shpBuf.write(shpHeader(offsetWords, shapeType, xmin, ymin, xmax, ymax))
        shpBuf.write(content.toByteArray())
        // One 4-word index entry per shape, plus the 50-word header.
        val shxTotalLen = 50 + shapes.size * 4
        val shxBuf = ByteArrayOutputStream()
        shxBuf.write(shpHeader(shxTotalLen, shapeType, xmin, ymin, xmax, ymax))
        shxBuf.write(shx.toByteArray())
        return Pair(shpBuf.toByteArray(), shxBuf.toByteArray())
    }

    /** dBase field descriptor. */
    data class DbfField(val name: String, val type: Char, val length: Int, val decimals: Int = 0)

    /**
     * Writes a dBase III table: a 32-byte header, one 32-byte descriptor per field, a 0x0D
     * terminator, then fixed-width rows and a final 0x1A. Values are looked up by field name, so a
     * missing key is written as blanks.
     */
    private fun buildDbf(fields: List<DbfField>, records: List<Map<String, Any?>>): ByteArray {
        /**
         * The trailing 1 is the 0x0D terminator byte. With the 13 point-layer fields this is 32 +
         * 416 + 1 = 449 bytes.
         */
        val headerLen = 32 + fields.size * 32 + 1
        /**
         * The leading 1 is the per-row deletion flag. For the point layer the widths sum to 241,
         * so each row is 242 bytes.
         */
        val recordLen = 1 + fields.sumOf { it.length }

        val buf = ByteArrayOutputStream()
        // Header (32 bytes)
        buf.write(0x03)                              // dBase III
        buf.write(0x1A); buf.write(0x01); buf.write(0x01)  // date YY MM DD
        buf.write(leInt32(records.size))
        buf.write(leInt16(headerLen))
        buf.write(leInt16(recordLen))
        buf.write(ByteArray(20) { 0 })               // reserved

        // Field descriptors (32 bytes each)
        for (f in fields) {
            // Field names are copied as at most 10 ASCII bytes; the 11th byte stays 0 as a
            // terminator.
            val nameBytes = ByteArray(11) { 0 }
            val n = f.name.toByteArray(Charsets.US_ASCII)
            System.arraycopy(n, 0, nameBytes, 0, minOf(n.size, 10))
            buf.write(nameBytes)
            buf.write(f.type.code)
            buf.write(leInt32(0))                  // field data address
            // Length and decimals are written as single bytes, so only their low 8 bits are kept.
            buf.write(f.length)
            buf.write(f.decimals)
            buf.write(ByteArray(14) { 0 })         // reserved
        }
        buf.write(0x0D)  // terminator

        // Records
        for (rec in records) {
            // Every row starts with a space, marking it as not deleted.
            buf.write(0x20)  // record is not deleted (blank = active)
            for (f in fields) {
                val value = rec[f.name]
                val str = when {
                    // Null or an empty string becomes an all-blank field, whatever the field type.
                    value == null || value == "" -> ""
                    f.type == 'C' -> {
                        // Character fields are cut by UTF-8 byte count, not by character count,
                        // then left-aligned and padded with spaces to the exact width.
                        val b = value.toString().toByteArray(Charsets.UTF_8)
                        val trimmed = if (b.size > f.length) b.copyOf(f.length) else b
                        // Pad with spaces
                        val padded = ByteArray(f.length) { 0x20 }
                        System.arraycopy(trimmed, 0, padded, 0, trimmed.size)
                        buf.write(padded)
                        // This skips the shared fit-and-pad step below, because the padded bytes
                        // are already written.
                        continue
                    }
                    else -> {
                        // Any non-character field expects a Number; another type throws
                        // ClassCastException.
                        val n = value as Number
                        // Example: 123.456 with 2 decimals becomes "123.46" using a dot separator
                        // whatever the device locale. With no decimals, the value is truncated
                        // toward zero by toLong().
                        if (f.decimals > 0) "%.${f.decimals}f".format(Locale.US, n.toDouble())
                        else n.toLong().toString()
                    }
                }
                // Text that is too long keeps its leftmost characters and is padded on the left,
                // so numbers come out right-aligned. For example, "123.46" in a 12-wide field gets
                // 6 leading spaces.
                val fitted = if (str.length > f.length) str.substring(0, f.length) else str
                val padded = fitted.padStart(f.length).toByteArray(Charsets.US_ASCII)
                buf.write(padded)
            }
        }
        buf.write(0x1A)  // EOF marker
        return buf.toByteArray()
    }

    private fun addLayerToZip(zip: ZipOutputStream, baseName: String,
                              shp: ByteArray, shx: ByteArray, dbf: ByteArray) {
        // Each layer gets five entries sharing one base name. The .cpg declares UTF-8 to match how
        // buildDbf encodes character fields, and the .prj states geographic WGS84 coordinates in
        // degrees.
        for ((ext, bytes) in listOf(
            "$baseName.shp" to shp,
            "$baseName.shx" to shx,
            "$baseName.dbf" to dbf,
            "$baseName.prj" to WGS84_PRJ.toByteArray(Charsets.US_ASCII),
            "$baseName.cpg" to "UTF-8".toByteArray(Charsets.US_ASCII)
        )) {
            // Each entry is closed before the next one is opened, as ZipOutputStream requires.
            zip.putNextEntry(ZipEntry(ext))
            zip.write(bytes)
            zip.closeEntry()
        }
    }

    /**
     * Generate a ZIP with up to 3 layers:
     *   - puntos.shp (waypoints + geo-tagged photos)
     *   - lineas.shp (tracks)
     *   - poligonos.shp (polygons)
     * Returns null if there's nothing to export.
     */
    fun generateShapefileZip(
        waypoints: List<Waypoint>,
        tracks: List<Track>,
        polygons: List<Polygon>,
        photos: List<Photo>,
        projects: List<Project>
    ): ByteArray? {
        // Only photos with both coordinates are kept, which makes the !! unwrapping further down
        // hold.
        val geoPhotos = photos.filter { it.latitude != null && it.longitude != null }
        // Returns null only when nothing drawable exists; the projects list on its own does not
        // count.
        if (waypoints.isEmpty() && tracks.isEmpty() && polygons.isEmpty() && geoPhotos.isEmpty()) return null
        // The settings are read once, so every row in this export shares the same datum label and
        // UTM overrides.
        val selectedDatum = SettingsManager.datum.value.name
        val zoneOverride = SettingsManager.utmZoneOverride.value
        val hemOverride = SettingsManager.utmHemisphereOverride.value
        val bytes = ByteArrayOutputStream()
        // use() closes the ZIP before the bytes are read below, which writes the central
        // directory; without that the archive would be unreadable.
        ZipOutputStream(bytes).use { zip ->
            // Layer 1: Points (waypoints + geo-tagged photos)
            if (waypoints.isNotEmpty() || geoPhotos.isNotEmpty()) {
                val points = mutableListOf<Pair<Double, Double>>()
                // Waypoints come first, then photos. The record loops below follow the same order
                // so that shape i matches row i.
                for (w in waypoints) points.add(Pair(w.longitude, w.latitude))
                for (p in geoPhotos) points.add(Pair(p.longitude!!, p.latitude!!))

                val (shp, shx) = buildPointShp(points)
                val fields = listOf(
                    DbfField("ID", 'N', 8),
                    DbfField("TIPO", 'C', 10),
                    DbfField("NOMBRE", 'C', 50),
                    DbfField("ALTITUD_M", 'N', 12, 2),
                    DbfField("HDOP", 'N', 8, 2),
                    DbfField("SATELITES", 'N', 4),
                    DbfField("FECHA_HOR", 'C', 20),
                    DbfField("PROYECTO", 'C', 50),
                    DbfField("DATUM", 'C', 15),
                    DbfField("UTM_ZONA", 'C', 6),
                    DbfField("UTM_ESTE", 'N', 14, 2),
                    DbfField("UTM_NORTE", 'N', 14, 2),
                    DbfField("FUENTE", 'C', 30)
                )
                val records = mutableListOf<Map<String, Any?>>()
                for (w in waypoints) {
                    val proj = projects.find { it.id == w.projectId }
                    // The zone is rendered with a hemisphere letter; for example, zone 30 in the
                    // north becomes "30N".
                    val utm = latLonToUtm(w.latitude, w.longitude, zoneOverride, hemOverride)
                    records.add(mapOf(
                        "ID" to w.id,
                        "TIPO" to "waypoint",
                        "NOMBRE" to w.name,
                        "ALTITUD_M" to w.altitude,
                        "HDOP" to w.hdop,
                        "SATELITES" to w.satellites,
                        "FECHA_HOR" to formatTimestamp(w.timestamp),
                        "PROYECTO" to (proj?.name ?: ""),
                        "DATUM" to selectedDatum,
                        "UTM_ZONA" to "${utm.zone}${if (utm.hemisphereNorth) "N" else "S"}",
                        "UTM_ESTE" to utm.easting,
                        "UTM_NORTE" to utm.northing,
                        "FUENTE" to w.source
                    ))
                }
                for (p in geoPhotos) {
                    val proj = projects.find { it.id == p.projectId }
                    // The same coordinates and overrides as the geometry are used, so the UTM
                    // columns describe the written point.
                    val utm = latLonToUtm(p.latitude!!, p.longitude!!, zoneOverride, hemOverride)
                    records.add(mapOf(
                        "ID" to p.id,
                        "TIPO" to "foto",
                        "NOMBRE" to p.title.ifBlank { "Foto ${p.id}" },
                        "ALTITUD_M" to p.altitude,
                        "HDOP" to p.hdop,
                        "SATELITES" to p.satellites,
                        "FECHA_HOR" to formatTimestamp(p.timestamp),
                        "PROYECTO" to (proj?.name ?: ""),
                        "DATUM" to selectedDatum,
                        "UTM_ZONA" to "${utm.zone}${if (utm.hemisphereNorth) "N" else "S"}",
                        "UTM_ESTE" to utm.easting,
                        "UTM_NORTE" to utm.northing,
                        "FUENTE" to p.source
                    ))
                }
                addLayerToZip(zip, "puntos", shp, shx, buildDbf(fields, records))
            }

            // Layer 2: Lines (tracks)
            if (tracks.isNotEmpty()) {
                // Each track becomes one single-part polyline of its points in their stored order.
                val shapes = tracks.map { t -> t.points.map { Pair(it.longitude, it.latitude) } }
                val (shp, shx) = buildLineOrPolygonShp(shapes, 3)
                val fields = listOf(
                    DbfField("ID", 'N', 8),
                    DbfField("NOMBRE", 'C', 50),
                    DbfField("DIST_M", 'N', 14, 2),
                    DbfField("PUNTOS", 'N', 8),
                    DbfField("ACTIVIDAD", 'C', 20),
                    DbfField("PROYECTO", 'C', 50),
                    DbfField("FUENTE", 'C', 30)
                )
                // map keeps track order, which matches the shapes passed to buildLineOrPolygonShp.
                val records = tracks.map { t ->
                    val proj = projects.find { it.id == t.projectId }
                    mapOf(
                        "ID" to t.id,
                        "NOMBRE" to t.name,
                        "DIST_M" to trackDistanceMeters(t.points),
                        "PUNTOS" to t.points.size,
                        "ACTIVIDAD" to t.activityType,
                        "PROYECTO" to (proj?.name ?: ""),
                        "FUENTE" to t.source
                    )
                }
                addLayerToZip(zip, "lineas", shp, shx, buildDbf(fields, records))
            }

            // Layer 3: Polygons
            if (polygons.isNotEmpty()) {
                // The builder may add a closing vertex and reverse the ring, but VERTICES and the
                // area and perimeter values are taken from the unmodified points.
                val shapes = polygons.map { poly -> poly.points.map { Pair(it.longitude, it.latitude) } }
                val (shp, shx) = buildLineOrPolygonShp(shapes, 5)
                val fields = listOf(
                    DbfField("ID", 'N', 8),
                    DbfField("NOMBRE", 'C', 50),
                    DbfField("SUP_M2", 'N', 16, 2),
                    DbfField("PERIM_M", 'N', 14, 2),
                    DbfField("VERTICES", 'N', 6),
                    DbfField("PROYECTO", 'C', 50),
                    DbfField("FUENTE", 'C', 30)
                )
                val records = polygons.map { poly ->
                    val proj = projects.find { it.id == poly.projectId }
                    mapOf(
                        "ID" to poly.id,
                        "NOMBRE" to poly.name,
                        "SUP_M2" to polygonAreaSquareMeters(poly.points),
                        "PERIM_M" to polygonPerimeterMeters(poly.points),
                        "VERTICES" to poly.points.size,
                        "PROYECTO" to (proj?.name ?: ""),
                        "FUENTE" to poly.source
                    )
                }
                addLayerToZip(zip, "poligonos", shp, shx, buildDbf(fields, records))
            }
        }
        // By this point the stream has been closed and finished, so the array holds a complete
        // archive.
        return bytes.toByteArray()
    }

    // WGS84 geographic CRS in ESRI WKT format.
    private const val WGS84_PRJ =
        "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]]," +
        "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]"
}
