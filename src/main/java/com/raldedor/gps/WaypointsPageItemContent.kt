/*
 * Renders one waypoint row of a lazy list as a full-width card whose click handler receives the
 * waypoint, its current expansion flag and the shared expanded set. The caller owns all state
 * holders. This item reads the expanded set and the coordinate settings, and passes the editing
 * and delete-confirm holders through to WaypointCardBody untouched. Coordinates are formatted
 * again on each recomposition from the current format and UTM overrides.
 */
package com.raldedor.gps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Item content for the waypoint list: a clickable card per waypoint that toggles whether the
 * waypoint is expanded.
 */
internal class WaypointsPageItemContent(
    private val items: List<Waypoint>,
    private val expandedIds: MutableState<Set<Int>>,
    private val coordinateFormat: State<CoordinateFormat>,
    private val utmZoneOverride: State<Int?>,
    private val utmHemisphereOverride: State<Boolean?>,
    private val projects: List<Project>,
    private val editingId: MutableState<Int?>,
    private val editingText: MutableState<String>,
    private val deleteConfirmId: MutableState<Int?>,
    private val unitSystem: State<UnitSystem>,
) {

    /**
     * Called by the lazy list per index; an index outside items makes items[index] throw
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val wp = items[index]
        // Expansion is tracked by waypoint id rather than list position, so it stays with the
        // waypoint if the order changes.
        val isExpanded = expandedIds.value.contains(wp.id)
        // Reading these State values during composition subscribes the item, so changing the
        // format or either override recomposes it.
        val coords = coordinateDisplay(wp.latitude, wp.longitude, coordinateFormat.value, utmZoneOverride.value, utmHemisphereOverride.value)

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .let { mod ->
                    // Key on (wp, isExpanded) so a data change rebuilds the handler with
                    // the fresh `isExpanded` capture.
                    mod.clickable(onClick = remember(wp, isExpanded) { WaypointCardClick(isExpanded, wp, expandedIds) })
                },
            content = {
            WaypointCardBody(
                isExpanded = isExpanded,
                coords = coords,
                wp = wp,
                projects = projects,
                editingId = editingId,
                editingText = editingText,
                deleteConfirmId = deleteConfirmId,
                unitSystem = unitSystem
            )
        })
    }
}
