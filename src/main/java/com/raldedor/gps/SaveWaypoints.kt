/*
 * Saves the current waypoint list from Compose state through WaypointStorage.
 */
package com.raldedor.gps

import android.content.Context
import androidx.compose.runtime.MutableState

fun saveWaypoints(context: Context, waypoints: MutableState<List<Waypoint>>) {
    WaypointStorage.save(context, waypoints.value)
}
