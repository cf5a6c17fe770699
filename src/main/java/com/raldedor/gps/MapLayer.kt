/*
 * Three map layer values: CALLES, SATELITE and TOPOGRAFICO, in that order.
 */
package com.raldedor.gps

enum class MapLayer {
    CALLES,
    SATELITE,
    TOPOGRAFICO,
}
