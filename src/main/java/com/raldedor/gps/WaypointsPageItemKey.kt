package com.raldedor.gps

/**
 * The `key` lambda for the waypoint items: applies [key] to the waypoint at the given index.
 */
internal class WaypointsPageItemKey(
    private val key: (Waypoint) -> Any,
    private val items: List<Waypoint>,
) : Function1<Int, Any> {
    /**
     * Keys must be unique across items, and index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
