/*
 * Saves the polygon list held in the Compose state through PolygonStorage.
 */
package com.raldedor.gps

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun savePolygons(context: Context, polygons: MutableState<List<Polygon>>) {
    PolygonStorage.save(context, polygons.value)
}
