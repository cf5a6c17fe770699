/*
 * Persists the currently active project id, which may be null, through ActiveProjectPrefs.
 */
package com.raldedor.gps

import android.content.Context
import androidx.compose.runtime.MutableState

fun saveActiveProject(
    context: Context,
    activeProjectId: MutableState<Int?>
) {
    ActiveProjectPrefs.save(context, activeProjectId.value)
}
