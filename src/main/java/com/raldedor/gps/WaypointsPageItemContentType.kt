package com.raldedor.gps

/**
 * The `contentType` lambda for the waypoint items: applies [contentType] to the waypoint at the
 * given index.
 */
internal class WaypointsPageItemContentType(
    private val contentType: (Waypoint) -> Any?,
    private val items: List<Waypoint>,
) : Function1<Int, Any?> {
    /**
     * Index must be valid for this same items list, not a later copy.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
