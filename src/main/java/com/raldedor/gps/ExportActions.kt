package com.raldedor.gps

import android.content.Context
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The track's points as CSV (punto, latitud, longitud, altitud, fecha), WGS84 decimal degrees. */
fun trackCsv(track: Track): String {
    val sb = StringBuilder()
    sb.append(DataExport.csvLine(listOf("punto", "latitud", "longitud", "altitud", "fecha")))
    track.points.forEachIndexed { i, p ->
        sb.append(DataExport.csvLine(listOf(
            (i + 1).toString(),
            DataExport.num(p.latitude, 7),
            DataExport.num(p.longitude, 7),
            p.altitude?.let { DataExport.num(it, 2) },
            DataExport.isoUtc(p.timestamp)
        )))
    }
    return sb.toString()
}

/** File name of a track's CSV: track_<name>_<id>.csv. */
fun trackCsvFileName(track: Track): String =
    "track_" + DataExport.sanitizeFileName(track.name, "track") + "_" + track.id + ".csv"

/**
 * Writes the track's CSV to Descargas/RaldedorGPS (ExportManager) off the main thread, then reports
 * "Exportado: <path>" or the failure through onStatus on the main thread.
 */
fun exportTrackFile(track: Track, context: Context, onStatus: (String) -> Unit) {
    if (track.points.isEmpty()) {
        onStatus("El track no tiene puntos.")
        return
    }
    val appContext = context.applicationContext ?: context
    CoroutineScope(Dispatchers.IO).launch {
        val path = ExportManager.exportText(appContext, trackCsvFileName(track), DataExport.MIME_CSV, trackCsv(track))
        val status = if (path != null) "Exportado: $path" else "No se pudo exportar el track."
        withContext(Dispatchers.Main) { onStatus(status) }
    }
}

/** proyecto.txt: the project's fields and what the ZIP holds. */
fun projectSheet(
    project: Project,
    waypoints: List<Waypoint>,
    tracks: List<Track>,
    polygons: List<Polygon>,
    photos: List<Photo>,
    exportedAt: Long = System.currentTimeMillis()
): String {
    val local = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    return buildString {
        append("Proyecto: ").append(project.name).append('\n')
        append("Promovente: ").append(project.promovente).append('\n')
        append("Ubicación: ").append(project.ubicacion).append('\n')
        append("Municipio: ").append(project.municipio).append('\n')
        append("Estado: ").append(project.estado).append('\n')
        append("Tipo: ").append(project.tipo).append('\n')
        append("Folio: ").append(project.folio).append('\n')
        append("Responsable: ").append(project.responsable).append('\n')
        append("Observaciones: ").append(project.observaciones).append('\n')
        append("Creado: ").append(local.format(Date(project.createdAt))).append('\n')
        append("Exportado: ").append(local.format(Date(exportedAt))).append('\n')
        append('\n')
        append("Waypoints: ").append(waypoints.size).append('\n')
        append("Tracks: ").append(tracks.size).append('\n')
        append("Polígonos: ").append(polygons.size).append('\n')
        append("Fotos: ").append(photos.size)
            .append(" (").append(DataExport.geoPhotos(photos).size).append(" georreferenciadas)\n")
        append('\n')
        append("Coordenadas: WGS84, grados decimales (latitud, longitud); altitud en metros; ")
        append("fechas ISO-8601 en UTC.\n")
        append("Contenido: datos.csv, datos.kml, datos.geojson, shapefile.zip (si hay geometrías), ")
        append("fotos/ (archivos de las fotos del proyecto).\n")
    }
}

/**
 * The project's ZIP: datos.csv, datos.kml, datos.geojson, shapefile.zip (when there are
 * geometries), fotos/<file> for each of the project's photos whose file exists, and proyecto.txt.
 * Only items whose projectId is the project's id go in.
 */
fun buildProjectZip(
    context: Context,
    project: Project,
    waypoints: List<Waypoint>,
    tracks: List<Track>,
    polygons: List<Polygon>,
    photos: List<Photo>,
    projects: List<Project>
): ByteArray {
    val w = waypoints.filter { it.projectId == project.id }
    val t = tracks.filter { it.projectId == project.id }
    val pg = polygons.filter { it.projectId == project.id }
    val ph = photos.filter { it.projectId == project.id }
    return DataExport.zipOf(listOfNotNull(
        "proyecto.txt" to projectSheet(project, w, t, pg, ph).toByteArray(Charsets.UTF_8),
        // The BOM lets spreadsheet programs read the accents of datos.csv as UTF-8.
        "datos.csv" to byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) +
            DataExport.toCsv(w, t, pg, ph, projects).toByteArray(Charsets.UTF_8),
        "datos.kml" to DataExport.toKml(w, t, pg, ph, projects, project.name).toByteArray(Charsets.UTF_8),
        "datos.geojson" to DataExport.toGeoJson(w, t, pg, ph, projects, project.name).toByteArray(Charsets.UTF_8),
        DataExport.toShapefileZip(w, t, pg, ph, projects)?.let { "shapefile.zip" to it },
    ) + ph.map { PhotoFileManager.file(context, it.fileName) }.filter { it.isFile }.map { "fotos/" + it.name to it.readBytes() })
}

/** File name of a project's ZIP: proyecto_<name>_<yyyyMMdd_HHmmss>.zip. */
fun projectZipFileName(project: Project, millis: Long = System.currentTimeMillis()): String =
    "proyecto_" + DataExport.sanitizeFileName(project.name, "proyecto") + "_" +
        DataExport.fileStamp(millis) + ".zip"

/**
 * Writes the project's ZIP (see buildProjectZip) to Descargas/RaldedorGPS off the main thread. The
 * status for this project ("Exportando…", then "Exportado: <path>" or the failure) goes into
 * exportStatusByProject as a new map, written on the main thread.
 */
fun exportProject(
    project: Project,
    waypoints: List<Waypoint>,
    tracks: List<Track>,
    polygons: List<Polygon>,
    photos: List<Photo>,
    context: Context,
    projects: List<Project>,
    exportStatusByProject: MutableState<Map<Int, String>>
) {
    exportStatusByProject.value = exportStatusByProject.value + (project.id to "Exportando proyecto…")
    val appContext = context.applicationContext ?: context
    // Snapshots, so later edits of the caller's lists do not reach the worker.
    val w = waypoints.toList(); val t = tracks.toList(); val pg = polygons.toList()
    val ph = photos.toList(); val pr = projects.toList()
    CoroutineScope(Dispatchers.IO).launch {
        val path = try {
            val bytes = buildProjectZip(appContext, project, w, t, pg, ph, pr)
            ExportManager.exportBytes(appContext, projectZipFileName(project), DataExport.MIME_ZIP, bytes)
        } catch (e: Exception) {
            null
        }
        val status = if (path != null) "Exportado: $path"
        else "No se pudo exportar el proyecto \"${project.name}\"."
        withContext(Dispatchers.Main) {
            exportStatusByProject.value = exportStatusByProject.value + (project.id to status)
        }
    }
}
