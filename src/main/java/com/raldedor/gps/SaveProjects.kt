/*
 * Saves the project list held in the Compose state by passing it to ProjectStorage.
 */
package com.raldedor.gps

import android.content.Context

import androidx.compose.runtime.MutableState

// ─────────────────────────────────────────────────────────────────────────────
// 4. HELPERS DE PERSISTENCIA
// ─────────────────────────────────────────────────────────────────────────────

suspend fun saveProjects(context: Context, projects: MutableState<List<Project>>) {
    // The state is read once here, so a value assigned during the save is left out.
    ProjectStorage.save(context, projects.value)
}
