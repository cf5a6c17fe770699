/*
 * Renders the cancel button of the logo deletion prompt by clearing the shared confirm flag,
 * leaving the stored logo untouched.
 */
package com.raldedor.gps

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LogoCancelAction(private val logoDeleteConfirm: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Only the confirm flag changes here, so the prompt closes and no logo file or status
        // message is changed.
        androidx.compose.material3.TextButton(onClick = { logoDeleteConfirm.value = false }) {
            Text("Cancelar")
        }
    }
}
