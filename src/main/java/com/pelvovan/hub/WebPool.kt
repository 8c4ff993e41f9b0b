/*
 * Keeps closeable WebView entries in an access-ordered map, keyed by store id plus app id. add
 * inserts an entry and then evicts the least recently used ones, and touch marks a key as used.
 * trimHidden closes every hidden entry at once, and isMemoryPressure decides when that should
 * happen.
 */
package com.pelvovan.hub

import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import java.util.LinkedHashMap

/**
 * Bounded pool of kept WebViews. Recency is tracked on access; beyond MAX the
 * least recently used entry that is neither on screen nor just added is closed.
 */
object WebPool {
    const val MAX = 3
    /**
     * With access ordering, get and put move a key to the end, so iteration starts with the least
     * recently used entry.
     */
    private val lru = LinkedHashMap<String, Entry>(8, .75f, true) // access-ordered

    fun key(storeId: String, app: HubApp) = "$storeId/${app.id}"

    class Entry(
        val key: String,
        val storeId: String,
        val onScreen: () -> Boolean,
        val close: () -> Unit,
    )

    fun count() = lru.size
    fun keys() = lru.keys.toList()
    fun storeIds() = lru.values.map { it.storeId }.toSet()

    fun add(e: Entry) { lru[e.key] = e; enforce(e.key) }

    /**
     * The read alone moves the key to most-recent, and it does nothing for a key that isn't
     * present.
     */
    fun touch(key: String) { lru[key] }

    fun remove(key: String) { lru.remove(key) }

    internal fun resetForTests() { lru.values.toList().forEach { lru.remove(it.key); try { it.close() } catch (_: Exception) {} }; lru.clear() }

    private fun enforce(keep: String) {
        while (lru.size > MAX) {
            // With four entries A (on screen), B, C and D (just added), B is closed. If every
            // other entry is on screen, the loop stops and the pool stays above MAX.
            val victim = lru.values.firstOrNull { it.key != keep && !it.onScreen() } ?: return
            lru.remove(victim.key)
            victim.close()
        }
    }

    /** Closes every entry that isn't on screen and returns how many were closed. */
    fun trimHidden(): Int {
        val victims = lru.values.filter { !it.onScreen() }
        victims.forEach { lru.remove(it.key); it.close() }
        return victims.size
    }

    /** Whether a trim-memory level calls for releasing hidden WebViews. */
    fun isMemoryPressure(level: Int, uiHidden: Boolean): Boolean =
        (level in TRIM_MEMORY_RUNNING_LOW until TRIM_MEMORY_UI_HIDDEN) || level >= TRIM_MEMORY_BACKGROUND ||
            (uiHidden && level >= TRIM_MEMORY_RUNNING_MODERATE)
}
