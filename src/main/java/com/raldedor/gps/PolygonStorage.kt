package com.raldedor.gps

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object PolygonStorage {
    private const val FILE_NAME = "polygons.json"

    /**
     * A missing file gives an empty list. A record without "points" or with a non-integer
     * projectId is skipped. A file that can't be read gives an empty list and is kept aside.
     */
    fun load(context: Context): List<Polygon> {
        return try {
            val f = File(context.filesDir, FILE_NAME)
            if (!f.exists()) return emptyList()
            val arr = JSONArray(f.readText())
            val result = ArrayList<Polygon>()
            for (i in 0 until arr.length()) runCatching {
                val o = arr.getJSONObject(i)
                result.add(
                    Polygon(
                        id = o.getInt("id"),
                        name = o.getString("name"),
                        points = trackPointsFromJson(o.getJSONArray("points")),
                        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                        projectId = if (o.isNull("projectId")) null else o.getInt("projectId"),
                        source = o.optString("source", "")
                    )
                )
            }
            result
        } catch (_: Exception) {
            keepUnreadableFile(File(context.filesDir, FILE_NAME))
            emptyList()
        }
    }

    /**
     * Overwrites the file with the full list. Errors are ignored, so a failed save leaves the old
     * file.
     */
    fun save(context: Context, polygons: List<Polygon>) {
        try {
            val arr = JSONArray()
            polygons.forEach { p ->
                val o = JSONObject()
                o.put("id", p.id)
                o.put("name", p.name)
                o.put("createdAt", p.createdAt)
                o.put("points", trackPointsToJson(p.points))
                o.put("projectId", p.projectId ?: JSONObject.NULL)
                o.put("source", p.source)
                arr.put(o)
            }
            writeStorageFile(File(context.filesDir, FILE_NAME), arr.toString())
        } catch (_: Exception) {
            // ignore
        }
    }
}
