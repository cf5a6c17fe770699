/*
 * Lists the three formats that a coordinate can be shown in.
 */
package com.raldedor.gps

enum class CoordinateFormat {
    DECIMAL,
    DMS,
    UTM
}
