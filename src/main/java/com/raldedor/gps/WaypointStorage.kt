/*
 * Reads and writes the waypoint list as a JSON array in one fixed file under the app's internal
 * files directory. load turns each array element into a Waypoint and skips elements that fail to
 * parse. If the whole file fails to parse, load passes it to keepUnreadableFile and returns an
 * empty list. save rebuilds the array from every waypoint and passes its text to writeStorageFile,
 * and any exception there is caught and ignored. Nullable fields are written as JSON null, so load
 * reads them back as null.
 */
package com.raldedor.gps

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistência simples em JSON no armazenamento interno do app.
 */
object WaypointStorage {
    private const val FILE_NAME = "waypoints.json"

    fun load(context: Context): List<Waypoint> {
        return try {
            val file = File(context.filesDir, FILE_NAME)
            // A missing file returns before any exception, so keepUnreadableFile is not called.
            if (!file.exists()) return emptyList()
            val text = file.readText()
            val arr = JSONArray(text)
            val list = mutableListOf<Waypoint>()
            // Each element has its own runCatching, so an element missing id, name, latitude or
            // longitude is dropped while the rest still load.
            for (i in 0 until arr.length()) runCatching {
                val o = arr.getJSONObject(i)
                // isNull is true for an absent key as well as for an explicit null. A missing
                // timestamp defaults to the load time, and a missing source defaults to the empty
                // string.
                list.add(
                    Waypoint(
                        id = o.getInt("id"),
                        name = o.getString("name"),
                        latitude = o.getDouble("latitude"),
                        longitude = o.getDouble("longitude"),
                        altitude = if (o.isNull("altitude")) null else o.getDouble("altitude"),
                        hdop = if (o.isNull("hdop")) null else o.getDouble("hdop"),
                        satellites = if (o.isNull("satellites")) null else o.getInt("satellites"),
                        timestamp = o.optLong("timestamp", System.currentTimeMillis()),
                        projectId = if (o.isNull("projectId")) null else o.getInt("projectId"),
                        source = o.optString("source", ""),
                    )
                )
            }
            list
        } catch (_: Exception) {
            // An unreadable file is kept aside; an unreadable entry was skipped above.
            keepUnreadableFile(File(context.filesDir, FILE_NAME))
            emptyList()
        }
    }

    fun save(context: Context, waypoints: List<Waypoint>) {
        try {
            val arr = JSONArray()
            for (w in waypoints) {
                val o = JSONObject()
                o.put("id", w.id)
                o.put("name", w.name)
                o.put("latitude", w.latitude)
                o.put("longitude", w.longitude)
                // JSONObject.NULL keeps the key in the object with a null value, while a plain
                // Kotlin null would drop the key.
                o.put("altitude", w.altitude ?: JSONObject.NULL)
                o.put("hdop", w.hdop ?: JSONObject.NULL)
                o.put("satellites", w.satellites ?: JSONObject.NULL)
                o.put("timestamp", w.timestamp)
                o.put("projectId", w.projectId ?: JSONObject.NULL)
                o.put("source", w.source)
                arr.put(o)
            }
            val file = File(context.filesDir, FILE_NAME)
            writeStorageFile(file, arr.toString())
        } catch (_: Exception) {
        }
    }
}
