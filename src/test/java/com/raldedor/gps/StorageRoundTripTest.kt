/*
 * Checks that each JSON-backed store gives back exactly what it saved, nulls and empty lists
 * included. It also checks how loads deal with damaged files. The first test saves full and sparse
 * records to each store and compares the loaded list to the saved one. The second test writes each
 * store's file by hand: once with a record lacking an id next to a good record, then as text cut
 * off mid-record. After a cut file, the next empty save must keep the cut text in some file whose
 * name starts with the store's file name.
 */
package com.raldedor.gps

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageRoundTripTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The second point has no altitude, so the null must survive the round trip.
     */
    private val points = listOf(
        TrackPoint(19.43, -99.13, 2240.5, 1_000L),
        TrackPoint(19.44, -99.14, null, 2_000L),
        TrackPoint(19.45, -99.12, 2250.0, 3_000L),
    )

    @Test
    fun storagesRoundTripWithNulls() {
        val waypoints = listOf(
            Waypoint(1, "Pozo", 19.43, -99.13, 2240.5, 0.9, 11, 5_000L, 3, "Garmin"),
            Waypoint(2, "Sin datos", -33.0, 151.0, timestamp = 6_000L),
        )
        WaypointStorage.save(context, waypoints)
        assertEquals(waypoints, WaypointStorage.load(context))

        val tracks = listOf(
            Track(1, "Ruta", points, 1_000L, 3_000L, 3, "Interno", "Caminata"),
            Track(2, "Abierto", emptyList(), 4_000L),
        )
        TrackStorage.save(context, tracks)
        assertEquals(tracks, TrackStorage.load(context))

        val polygons = listOf(Polygon(1, "Parcela", points, 7_000L, null, "Interno"))
        PolygonStorage.save(context, polygons)
        assertEquals(polygons, PolygonStorage.load(context))

        val photos = listOf(
            Photo(
                id = 1, fileName = "photo_1_1.jpg", title = "Fachada", description = "Norte",
                observaciones = "Grieta", latitude = 19.43, longitude = -99.13, altitude = 2240.0,
                hdop = 0.8, satellites = 9, captureMethod = "EXIF", source = "Galería",
                gpsOrigin = "EXIF", timestamp = 8_000L, projectId = 3, waypointId = 1, trackId = 1,
                originalFileName = "IMG_0001.jpg", includeInReport = false,
            ),
            Photo(id = 2, fileName = "photo_2_2.jpg", timestamp = 9_000L),
        )
        PhotoStorage.save(context, photos)
        assertEquals(photos, PhotoStorage.load(context))

        val shapes = listOf(
            AnnotationShape(1, AnnotationShapeType.FLECHA, AnnotationColor.ROJO, 0.1f, 0.2f, 0.7f, 0.9f),
            AnnotationShape(2, AnnotationShapeType.TEXTO, AnnotationColor.VERDE, 0.5f, 0.5f, text = "Aquí"),
        )
        AnnotationStorage.save(context, listOf(PhotoAnnotationSet(1, shapes), PhotoAnnotationSet(2, emptyList())))
        // The set without shapes is not written.
        assertEquals(listOf(PhotoAnnotationSet(1, shapes)), AnnotationStorage.load(context))
    }

    @Test
    fun aBadRecordOrAFileCutShortLosesNoOtherRecord() {
        // File, one good record with id 2, the ids that load gives, a save of nothing.
        val stores = listOf<Triple<String, String, Pair<() -> List<Int>, () -> Unit>>>(
            Triple("waypoints.json", """{"id":2,"name":"Pozo","latitude":19.4,"longitude":-99.1}""",
                { WaypointStorage.load(context).map { it.id } } to { WaypointStorage.save(context, emptyList()) }),
            Triple("tracks.json", """{"id":2,"name":"Ruta","startTime":1,"points":[]}""",
                { TrackStorage.load(context).map { it.id } } to { TrackStorage.save(context, emptyList()) }),
            Triple("polygons.json", """{"id":2,"name":"Parcela","points":[]}""",
                { PolygonStorage.load(context).map { it.id } } to { PolygonStorage.save(context, emptyList()) }),
            Triple("projects.json", """{"id":2,"name":"Norte"}""",
                { ProjectStorage.load(context).map { it.id } } to { ProjectStorage.save(context, emptyList()) }),
            Triple("photos.json", """{"id":2,"fileName":"photo_2_2.jpg"}""",
                { PhotoStorage.load(context).map { it.id } } to { PhotoStorage.save(context, emptyList()) }),
            Triple("photo_annotations.json", """{"photoId":2,"shapes":[]}""",
                { AnnotationStorage.load(context).map { it.photoId } } to { AnnotationStorage.save(context, emptyList()) }),
        )
        for ((fileName, good, io) in stores) {
            val file = File(context.filesDir, fileName)
            // The first record has no id. The load must skip it and still return the good record
            // with id 2.
            file.writeText("""[{"name":"Sin id"},$good]""")
            assertEquals(fileName, listOf(2), io.first())
            // Cut short, it loads as nothing, and the next save keeps its text aside.
            val cut = "[$good".dropLast(5)
            file.writeText(cut)
            assertEquals(fileName, emptyList<Int>(), io.first())
            // An empty save after the failed load must not overwrite the cut text without first
            // keeping it aside.
            io.second()
            // Some file in filesDir whose name begins with the store's file name holds exactly the
            // cut text.
            assertTrue(fileName, context.filesDir.listFiles()!!.any { it.name.startsWith(fileName) && it.readText() == cut })
        }
    }
}
