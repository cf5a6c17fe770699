package com.raldedor.gps

import androidx.compose.runtime.MutableState

// Toggles whether the polygon's card is expanded by adding/removing its id.
internal class PolygonExpandToggle internal constructor(
    private val isPolygonExpanded: Boolean,
    private val polygon: Polygon,
    private val expandedPolygonIds: MutableState<Set<Int>>
) : Function0<Unit> {
    /**
     * isPolygonExpanded is captured at construction. A stale instance repeats the same add or
     * remove, and repeating it leaves the set unchanged.
     */
    override fun invoke() {
        setExpandedPolygonIds(expandedPolygonIds, if (isPolygonExpanded) readExpandedPolygonIds(expandedPolygonIds) - polygon.id else readExpandedPolygonIds(expandedPolygonIds) + polygon.id)
    }
}
