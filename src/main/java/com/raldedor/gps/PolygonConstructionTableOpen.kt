/*
 * Wraps a polygon and the construction-table state holder as a no-argument callback; invoking it
 * passes both to setConstructionTablePolygon.
 */
package com.raldedor.gps

import androidx.compose.runtime.MutableState

internal class PolygonConstructionTableOpen internal constructor(
    private val polygon: Polygon,
    private val constructionTablePolygon: MutableState<Polygon?>
) : Function0<Unit> {
    override fun invoke() {
        setConstructionTablePolygon(constructionTablePolygon, polygon)
    }
}
