/*
 * Tallies what a sync apply changed; any() is true once at least one of the four counters is
 * positive.
 */
package com.pelvovan.hub.sync

/**
 * What applying a peer's snapshot/diff changed, so the UI can show it.
 * [deletedIds] holds the ids of removed stores.
 */
data class Changes(
    var added: Int = 0,
    var updated: Int = 0,
    var deleted: Int = 0,
    var creds: Int = 0,
    val deletedIds: MutableList<String> = mutableListOf()
) {
    fun any(): Boolean = (added + updated + deleted + creds) > 0
}
