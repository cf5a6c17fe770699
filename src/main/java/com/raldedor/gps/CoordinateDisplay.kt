/*
 * Holds two label and value text pairs, plus a zone note that may be null.
 */
package com.raldedor.gps

data class CoordinateDisplay(
    val label1: String,
    val value1: String,
    val label2: String,
    val value2: String,
    val zoneNote: String?
)
