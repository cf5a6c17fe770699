package com.raldedor.gps

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Rename confirm button: renames the edited waypoint to the trimmed text unless it is blank,
 *  then ends editing. */
internal class WaypointsPageRenameButton(
    private val onRename: (Int, String) -> Unit,
    private val editingId: MutableState<Int?>,
    private val editingText: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed only on onRename: the lambda reads editingId and editingText at click time, so it
        // sees current values without rebuilding.
        val onClick: () -> Unit = remember(onRename) {
            {
                val id = editingId.value
                val name = editingText.value
                if (id != null && name.isNotBlank()) onRename(id, name.trim())
                // Editing ends even when the id is null or the text is blank, so a blank confirm
                // just cancels.
                editingId.value = null
            }
        }
        TextButton(onClick = onClick) { Text("Renombrar") }
    }
}
