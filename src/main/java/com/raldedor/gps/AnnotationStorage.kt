/*
 * Persists photo annotation sets as one JSON array in a private app file; load parses it back and
 * save rewrites it whole.
 */
package com.raldedor.gps

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object AnnotationStorage {

    private const val FILE_NAME = "photo_annotations.json"

    fun load(context: Context): List<PhotoAnnotationSet> {
        // An entry that can't be read is skipped; a file that can't be read gives an empty list and
        // is kept aside.
        return try {
            val file = File(context.filesDir, FILE_NAME)
            // A missing file is the normal empty case and is not treated as unreadable.
            if (!file.exists()) return emptyList()
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { i -> runCatching {
                val obj = arr.getJSONObject(i)
                val shapesArr = obj.optJSONArray("shapes") ?: JSONArray()
                PhotoAnnotationSet(
                    photoId = obj.getInt("photoId"),
                    shapes = (0 until shapesArr.length()).map { j ->
                        annotationShapeFromJson(shapesArr.getJSONObject(j))
                    }
                )
            }.getOrNull() }
        } catch (e: Exception) { keepUnreadableFile(File(context.filesDir, FILE_NAME)); emptyList() }
    }

    fun save(context: Context, sets: List<PhotoAnnotationSet>) {
        // Any failure is caught here, and nothing reports it to the caller.
        try {
            val arr = JSONArray()
            // Sets with no shapes are left out, so clearing every shape from a photo removes its
            // entry on the next save.
            sets.filter { it.shapes.isNotEmpty() }.forEach { set ->
                val obj = JSONObject()
                obj.put("photoId", set.photoId)
                val shapesArr = JSONArray()
                set.shapes.forEach { shape ->
                    shapesArr.put(annotationShapeToJson(shape))
                }
                obj.put("shapes", shapesArr)
                arr.put(obj)
            }
            writeStorageFile(File(context.filesDir, FILE_NAME), arr.toString())
        } catch (_: Exception) {
        }
    }
}
