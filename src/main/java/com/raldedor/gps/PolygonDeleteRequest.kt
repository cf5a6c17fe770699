/*
 * Wraps a polygon and the delete-confirmation holder as a no-argument callback; invoking it passes
 * the polygon's id to setDeleteConfirmId.
 */
package com.raldedor.gps

import androidx.compose.runtime.MutableState

internal class PolygonDeleteRequest internal constructor(
    private val polygon: Polygon,
    private val deleteConfirmId: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        setDeleteConfirmId(deleteConfirmId, polygon.id)
    }
}
