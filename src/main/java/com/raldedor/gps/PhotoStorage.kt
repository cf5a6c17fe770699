/*
 * Saves the list of Photo records as one JSON array in the app's private files directory and reads
 * it back. load builds a Photo from each element, and save builds each element from a Photo under
 * the same keys, so a key renamed in one method must be renamed in the other. Nullable numbers are
 * written as an explicit JSON null and read back as Kotlin null.
 */
package com.raldedor.gps

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object PhotoStorage {
    private const val FILE_NAME = "photos.json"

    /**
     * A missing file gives an empty list. A record that can't be read, such as one without "id"
     * or "fileName", is skipped. A file that can't be read gives an empty list and is kept aside.
     */
    fun load(context: Context): List<Photo> {
        return try {
            val f = File(context.filesDir, FILE_NAME)
            // This early return happens before the catch, so a missing file is never passed to
            // keepUnreadableFile.
            if (!f.exists()) return emptyList()
            val arr = JSONArray(f.readText())
            val result = ArrayList<Photo>()
            // runCatching around each element means a bad record, such as one where "id" is not a
            // number, drops only that record and keeps the order of the rest. The outer catch only
            // handles failures in reading or parsing the whole array.
            for (i in 0 until arr.length()) runCatching {
                val o = arr.getJSONObject(i)
                // Each isNull check comes before its optDouble or optInt, because isNull is true
                // for both a missing key and a JSON null. Without it a null latitude would come
                // back as NaN instead of null. A missing timestamp falls back to the load time, so
                // it changes on every load until the record is saved again.
                result.add(
                    Photo(
                        id = o.getInt("id"),
                        fileName = o.getString("fileName"),
                        title = o.optString("title", ""),
                        description = o.optString("description", ""),
                        observaciones = o.optString("observaciones", ""),
                        latitude = if (o.isNull("latitude")) null else o.optDouble("latitude"),
                        longitude = if (o.isNull("longitude")) null else o.optDouble("longitude"),
                        altitude = if (o.isNull("altitude")) null else o.optDouble("altitude"),
                        hdop = if (o.isNull("hdop")) null else o.optDouble("hdop"),
                        satellites = if (o.isNull("satellites")) null else o.optInt("satellites"),
                        captureMethod = o.optString("captureMethod", ""),
                        source = o.optString("source", ""),
                        gpsOrigin = o.optString("gpsOrigin", ""),
                        timestamp = o.optLong("timestamp", System.currentTimeMillis()),
                        projectId = if (o.isNull("projectId")) null else o.optInt("projectId"),
                        waypointId = if (o.isNull("waypointId")) null else o.optInt("waypointId"),
                        trackId = if (o.isNull("trackId")) null else o.optInt("trackId"),
                        originalFileName = o.optString("originalFileName", ""),
                        includeInReport = o.optBoolean("includeInReport", true)
                    )
                )
            }
            result
        } catch (_: Exception) {
            // This is reached when the file exists but its text is not a JSON array, or cannot be
            // read at all.
            keepUnreadableFile(File(context.filesDir, FILE_NAME))
            emptyList()
        }
    }

    /**
     * Any exception, including one from writeStorageFile, is swallowed, so the caller gets no
     * signal that saving failed.
     */
    fun save(context: Context, photos: List<Photo>) {
        try {
            val arr = JSONArray()
            photos.forEach { p ->
                val o = JSONObject()
                o.put("id", p.id)
                o.put("fileName", p.fileName)
                o.put("title", p.title)
                o.put("description", p.description)
                o.put("observaciones", p.observaciones)
                // Writing JSONObject.NULL keeps the key present with a null value, and load maps
                // that back to null.
                o.put("latitude", p.latitude ?: JSONObject.NULL)
                o.put("longitude", p.longitude ?: JSONObject.NULL)
                o.put("altitude", p.altitude ?: JSONObject.NULL)
                o.put("hdop", p.hdop ?: JSONObject.NULL)
                o.put("satellites", p.satellites ?: JSONObject.NULL)
                o.put("captureMethod", p.captureMethod)
                o.put("source", p.source)
                o.put("gpsOrigin", p.gpsOrigin)
                // The timestamp is always written, so a saved record keeps a fixed time instead of
                // load's current-time fallback.
                o.put("timestamp", p.timestamp)
                o.put("projectId", p.projectId ?: JSONObject.NULL)
                o.put("waypointId", p.waypointId ?: JSONObject.NULL)
                o.put("trackId", p.trackId ?: JSONObject.NULL)
                o.put("originalFileName", p.originalFileName)
                o.put("includeInReport", p.includeInReport)
                arr.put(o)
            }
            // This runs only after every Photo has been converted, so an exception partway through
            // the list writes nothing.
            writeStorageFile(File(context.filesDir, FILE_NAME), arr.toString())
        } catch (_: Exception) {
            // ignore
        }
    }
}
