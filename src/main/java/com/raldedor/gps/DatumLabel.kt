/*
 * Names the two reference datums that a position can be labelled with.
 */
package com.raldedor.gps

enum class DatumLabel {
    WGS84, ITRF
}
