/*
 * Stores this photo's id in the shared selection state each time the action is invoked.
 */
package com.raldedor.gps

import androidx.compose.runtime.MutableState

internal class SelectPhotoAction(
    private val photo: Photo,
    private val selectedPhotoId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectedPhotoId.value = photo.id
    }
}
