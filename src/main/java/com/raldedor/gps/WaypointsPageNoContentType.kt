package com.raldedor.gps

/**
 * The default `contentType` lambda for the waypoint items: every item has no content type.
 */
internal class WaypointsPageNoContentType() : Function1<Waypoint, Any?> {
    /**
     * Returning null for every item gives them all the same content type, so any item's
     * composition can be reused for another.
     */
    override fun invoke(item: Waypoint): Any? = null
}
