package com.raldedor.gps

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object AnnotationStorage {

    private const val FILE_NAME = "photo_annotations.json"

    fun load(context: Context): List<PhotoAnnotationSet> {
        // Any read or parse failure, even in one entry, returns an empty list rather than partial
        // data.
        return try {
            val file = File(context.filesDir, FILE_NAME)
            if (!file.exists()) return emptyList()
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // A missing shapes key loads as no shapes, but photoId is required.
                val shapesArr = obj.optJSONArray("shapes") ?: JSONArray()
                PhotoAnnotationSet(
                    photoId = obj.getInt("photoId"),
                    shapes = (0 until shapesArr.length()).map { j ->
                        annotationShapeFromJson(shapesArr.getJSONObject(j))
                    }
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    fun save(context: Context, sets: List<PhotoAnnotationSet>) {
        try {
            val arr = JSONArray()
            // Sets without shapes are dropped, so clearing a photo's annotations removes its
            // entry.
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
            // The whole file is rewritten on every save. Errors are silently ignored.
            File(context.filesDir, FILE_NAME).writeText(arr.toString())
        } catch (_: Exception) {
        }
    }
}
