/*
 * Keeps the user's active project ID in private shared preferences, storing -1 to mean that no
 * project is selected.
 */
package com.raldedor.gps

import android.content.Context

/**
 * Persiste el ID del proyecto activo seleccionado por el usuario.
 */
object ActiveProjectPrefs {

    private const val PREFS_NAME = "raldedor_prefs"
    private const val KEY_ACTIVE_PROJECT_ID = "active_project_id"
    private const val NONE = -1

    fun load(context: Context): Int? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val id = prefs.getInt(KEY_ACTIVE_PROJECT_ID, NONE)
        // A missing key and a stored -1 both come back as null, so callers only ever see a real ID
        // or null.
        return if (id == NONE) null else id
    }

    /**
     * A null projectId is written as -1 rather than removing the key; apply() saves in the
     * background without blocking the caller.
     */
    fun save(context: Context, projectId: Int?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putInt(KEY_ACTIVE_PROJECT_ID, projectId ?: NONE)
            .apply()
    }
}
