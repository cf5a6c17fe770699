/*
 * Renders the confirming button of the logo deletion prompt, which deletes the stored logo and
 * then updates the shared states so the screen reflects the removal.
 */
package com.raldedor.gps

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LogoDeleteAction(
    private val context: Context,
    private val logoVersion: MutableState<Int>,
    private val logoStatus: MutableState<String?>,
    private val logoDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The logo is deleted first, then the version counter is bumped so readers keyed on it see
        // a change, the status text is set, and the prompt closes last.
        androidx.compose.material3.TextButton(onClick = { BrandingManager.deleteLogo(context); logoVersion.value += 1; logoStatus.value = "Logo eliminado."; logoDeleteConfirm.value = false }) {
            Text("Borrar")
        }
    }
}
