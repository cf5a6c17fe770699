/*
 * Persists the list of Project records as a JSON array in a file under the app's files directory.
 * save turns each project into one object holding its id, text fields, createdAt and a photos
 * array, then passes the serialized array to writeStorageFile. load reads the same keys back,
 * filling any missing text field with an empty string. Both methods catch every exception: save
 * returns normally, and load returns an empty list.
 */
package com.raldedor.gps

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ProjectStorage {

    /**
     * The one file name both load and save use, so renaming it here moves both together.
     */
    private const val FILE_NAME = "projects.json"

    fun load(context: Context): List<Project> {
        // A malformed entry, such as a missing "id" or "name" or a non-object element, is skipped;
        // a file that can't be read gives an empty list and is kept aside.
        return try {
            val file = File(context.filesDir, FILE_NAME)
            // A missing file returns here, inside the try, so keepUnreadableFile is never called
            // for it.
            if (!file.exists()) return emptyList()
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { i -> runCatching {
                val o = arr.getJSONObject(i)
                val photosArr = o.optJSONArray("photos")
                // When "photos" is absent, photosArr is null and the range is 0 until 0, so the
                // map body and its !! never run and photos is empty.
                val photos = (0 until (photosArr?.length() ?: 0)).map {
                    photosArr!!.getString(it)
                }
                // A project saved without "createdAt" gets the current time on every load until it
                // is saved again.
                Project(
                    id = o.getInt("id"),
                    name = o.getString("name"),
                    promovente = o.optString("promovente", ""),
                    ubicacion = o.optString("ubicacion", ""),
                    municipio = o.optString("municipio", ""),
                    estado = o.optString("estado", ""),
                    tipo = o.optString("tipo", ""),
                    observaciones = o.optString("observaciones", ""),
                    folio = o.optString("folio", ""),
                    responsable = o.optString("responsable", ""),
                    photos = photos,
                    createdAt = o.optLong("createdAt", System.currentTimeMillis())
                )
            }.getOrNull() }
        } catch (_: Exception) { keepUnreadableFile(File(context.filesDir, FILE_NAME)); emptyList() }
    }

    fun save(context: Context, projects: List<Project>) {
        try {
            val arr = JSONArray()
            projects.forEach { p ->
                val o = JSONObject()
                // These keys must match the ones load reads; a key renamed on one side only makes
                // that field fall back to its default on load.
                o.put("id", p.id)
                o.put("name", p.name)
                o.put("promovente", p.promovente)
                o.put("ubicacion", p.ubicacion)
                o.put("municipio", p.municipio)
                o.put("estado", p.estado)
                o.put("tipo", p.tipo)
                o.put("observaciones", p.observaciones)
                o.put("folio", p.folio)
                o.put("responsable", p.responsable)
                o.put("createdAt", p.createdAt)
                val photosArr = JSONArray()
                p.photos.forEach { photosArr.put(it) }
                o.put("photos", photosArr)
                arr.put(o)
            }
            writeStorageFile(File(context.filesDir, FILE_NAME), arr.toString())
        } catch (_: Exception) {}
    }
}
