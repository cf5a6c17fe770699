/*
 * Wraps a polygon and two editing holders as a no-argument callback; invoking it passes the
 * polygon's id to setEditingId, then its name to setEditingText.
 */
package com.raldedor.gps

import androidx.compose.runtime.MutableState

internal class PolygonEditStart internal constructor(
    private val polygon: Polygon,
    private val editingId: MutableState<Int>,
    private val editingText: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        setEditingId(editingId, polygon.id)
        setEditingText(editingText, polygon.name)
    }
}
