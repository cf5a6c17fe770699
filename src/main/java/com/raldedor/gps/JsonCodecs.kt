package com.raldedor.gps

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// ── JSON codecs shared by the storages ───────────────────────────────────────

/**
 * Reads a shape written by annotationShapeToJson. id, type, color, x1 and y1 are required (an
 * unknown type or color name throws); x2, y2 and text fall back to the AnnotationShape defaults.
 */
fun annotationShapeFromJson(obj: JSONObject): AnnotationShape =
    AnnotationShape(
        id = obj.getInt("id"),
        type = AnnotationShapeType.valueOf(obj.getString("type")),
        color = AnnotationColor.valueOf(obj.getString("color")),
        x1 = obj.getDouble("x1").toFloat(),
        y1 = obj.getDouble("y1").toFloat(),
        x2 = obj.optDouble("x2", 0.0).toFloat(),
        y2 = obj.optDouble("y2", 0.0).toFloat(),
        text = obj.optString("text", "")
    )

/** Enum values are stored by name, so reordering the enums keeps old files readable. */
fun annotationShapeToJson(shape: AnnotationShape): JSONObject =
    JSONObject().apply {
        put("id", shape.id)
        put("type", shape.type.name)
        put("color", shape.color.name)
        put("x1", shape.x1.toDouble())
        put("y1", shape.y1.toDouble())
        put("x2", shape.x2.toDouble())
        put("y2", shape.y2.toDouble())
        put("text", shape.text)
    }

/**
 * Latitude and longitude are required. A JSON null or absent altitude loads as null; a missing
 * timestamp becomes the load time.
 */
fun trackPointsFromJson(arr: JSONArray): List<TrackPoint> =
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        TrackPoint(
            latitude = o.getDouble("latitude"),
            longitude = o.getDouble("longitude"),
            altitude = if (o.isNull("altitude")) null else o.getDouble("altitude"),
            timestamp = o.optLong("timestamp", System.currentTimeMillis())
        )
    }

fun trackPointsToJson(points: List<TrackPoint>): JSONArray {
    val arr = JSONArray()
    points.forEach { p ->
        arr.put(JSONObject().apply {
            put("latitude", p.latitude)
            put("longitude", p.longitude)
            // JSON null keeps the key, and trackPointsFromJson turns it back into null.
            put("altitude", p.altitude ?: JSONObject.NULL)
            put("timestamp", p.timestamp)
        })
    }
    return arr
}

/**
 * Moves a storage file that can't be read or parsed aside (to "<name>.<time>.bad"), so the next save
 * writes a new file and the old records stay on disk.
 */
fun keepUnreadableFile(file: File) {
    file.renameTo(File(file.parentFile, "${file.name}.${System.currentTimeMillis()}.bad"))
}

/** Writes a storage file through a temporary copy, so a write cut short leaves the previous file whole. */
fun writeStorageFile(file: File, text: String) {
    val tmp = File(file.parentFile, "${file.name}.tmp")
    tmp.writeText(text)
    tmp.renameTo(file)
}
