/*
 * Maps a checkbox state to a photo copy with includeInReport set, passed to onUpdate.
 */
package com.raldedor.gps

internal class IncludeToggleAction(
    private val onUpdate: (Photo) -> Unit,
    private val photo: Photo
) : (Boolean) -> Unit {
    override fun invoke(included: Boolean) = onUpdate(photo.copy(includeInReport = included))
}
