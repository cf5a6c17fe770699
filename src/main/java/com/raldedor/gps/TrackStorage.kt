/*
 * Keeps all tracks as one JSON array in tracks.json under the app's files directory. load parses
 * that array back into Track objects, and save turns a list into the same shape. The keys save
 * writes match the keys load reads, and a null endTime or projectId goes through as JSON null.
 */
package com.raldedor.gps

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object TrackStorage {

    private const val FILE_NAME = "tracks.json"

    /**
     * An entry that can't be read is skipped; a file that can't be read gives an empty list and is
     * kept aside.
     */
    fun load(context: Context): List<Track> = try {
        val file = File(context.filesDir, FILE_NAME)
        // A missing file is treated as having no tracks and is not set aside.
        if (!file.exists()) emptyList()
        else {
            val array = JSONArray(file.readText())
            (0 until array.length()).mapNotNull { i -> runCatching {
                val obj = array.getJSONObject(i)
                // id, name, startTime and points are required, so an entry without them is
                // dropped. isNull is also true for an absent key, so a missing endTime or
                // projectId gives null. source and activityType default to an empty string.
                Track(
                    id           = obj.getInt("id"),
                    name         = obj.getString("name"),
                    startTime    = obj.getLong("startTime"),
                    endTime      = if (obj.isNull("endTime")) null else obj.getLong("endTime"),
                    projectId    = if (obj.isNull("projectId")) null else obj.getInt("projectId"),
                    points       = trackPointsFromJson(obj.getJSONArray("points")),
                    source       = obj.optString("source", ""),
                    activityType = obj.optString("activityType", ""),
                )
            }.getOrNull() }
        }
    } catch (_: Exception) { keepUnreadableFile(File(context.filesDir, FILE_NAME)); emptyList() }

    fun save(context: Context, tracks: List<Track>) {
        try {
            val array = JSONArray()
            tracks.forEach { track ->
                array.put(JSONObject().apply {
                    put("id",           track.id)
                    put("name",         track.name)
                    put("startTime",    track.startTime)
                    // JSON null here makes load's isNull check turn this back into a null endTime.
                    put("endTime",      track.endTime ?: JSONObject.NULL)
                    put("points",       trackPointsToJson(track.points))
                    put("projectId",    track.projectId ?: JSONObject.NULL)
                    put("source",       track.source)
                    put("activityType", track.activityType)
                })
            }
            // The whole list is written as one array on each call. Any exception while building or
            // writing is caught, and save returns normally.
            writeStorageFile(File(context.filesDir, FILE_NAME), array.toString())
        } catch (_: Exception) {}
    }
}
