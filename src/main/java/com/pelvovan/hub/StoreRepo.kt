/*
 * Wraps a StoreBook kept in the app's files directory and forwards reads to it unchanged. Local
 * edits write to the book and then call onUserChange, while the putSynced and deleteSynced writes
 * call no hooks. Functions added with onChange run whenever the book reports a write. A single
 * shared instance is handed out by get.
 */
package com.pelvovan.hub

import android.content.Context
import org.json.JSONObject

/**
 * Single entry point for reading and editing stores and groups held in StoreBook.
 */
class StoreRepo(ctx: Context) {
    val book = StoreBook(ctx.filesDir)
    /** Invoked after local edits with the deleted store id, or null; synced writes don't trigger it. */
    var onUserChange: ((deletedStoreId: String?) -> Unit)? = null
    /** Runs before a store is removed. */
    var onBeforeDelete: ((storeId: String) -> Unit)? = null
    /** Runs after an existing group was removed. */
    var onGroupDeleted: ((groupId: String) -> Unit)? = null
    private val listeners = mutableListOf<() -> Unit>()

    /**
     * The listener list is copied under the lock and run outside it, so a callback can add or
     * remove listeners without deadlocking or breaking the loop.
     */
    init { book.onWrite = { (synchronized(listeners) { listeners.toList() }).forEach { it() } } }

    fun onChange(l: () -> Unit) { synchronized(listeners) { listeners += l } }
    fun removeListener(l: () -> Unit) { synchronized(listeners) { listeners.remove(l) } }

    fun list(): List<Store> = book.listStoresByName()
    fun rawList(): List<JSONObject> = book.listStores().map(Store::toJson)
    fun get(id: String): Store? = book.getStore(id)
    fun groups(): List<Group> = book.listGroups()

    fun add(name: String, group: String, address: String, phone: String, color: String?): Store {
        // Both timestamps use the same instant n. The returned Store is the one the book produced,
        // so callers should keep it rather than their input.
        val n = nowIso()
        val store = book.createStore(Store("", name, group, address, phone, color, n, n))
        onUserChange?.invoke(null)
        return store
    }

    fun update(s: Store) { book.updateStore(s.id, s); onUserChange?.invoke(null) }
    fun upsert(s: Store): Store { val saved = book.upsertStore(s); onUserChange?.invoke(null); return saved }
    /**
     * onBeforeDelete runs while the store still exists. onUserChange gets the id only after the
     * removal.
     */
    fun delete(id: String) { onBeforeDelete?.invoke(id); book.removeStore(id); onUserChange?.invoke(id) }
    fun move(id: String, group: String, beforeId: String? = null): Store {
        val moved = book.moveStore(id, group, beforeId)
        onUserChange?.invoke(null)
        return moved
    }

    fun createGroup(name: String): Group { val group = book.createGroup(name); onUserChange?.invoke(null); return group }
    fun renameGroup(id: String, name: String): Group { val group = book.renameGroup(id, name); onUserChange?.invoke(null); return group }
    /**
     * Existence is checked before removal, because afterwards the book could no longer tell.
     * onGroupDeleted fires only for a group that existed, but onUserChange fires in every case.
     */
    fun removeGroup(id: String) { val existed = book.getGroup(id) != null; book.removeGroup(id); if (existed) onGroupDeleted?.invoke(id); onUserChange?.invoke(null) }
    fun reorderGroups(ids: List<String>) { book.reorderGroups(ids); onUserChange?.invoke(null) }

    fun putSynced(rec: JSONObject) { book.putSynced(rec) }
    fun deleteSynced(id: String) { book.deleteSynced(id) }

    companion object {
        @Volatile private var inst: StoreRepo? = null
        internal fun useForTests(r: StoreRepo) { inst = r }
        /**
         * The volatile read skips the lock once an instance exists. applicationContext keeps the
         * shared instance from holding an Activity, and useForTests can swap it out.
         */
        fun get(ctx: Context): StoreRepo =
            inst ?: synchronized(this) { inst ?: StoreRepo(ctx.applicationContext).also { inst = it } }
    }
}
