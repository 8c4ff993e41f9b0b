/*
 * Adapts StoreBook to LocalStores by delegation: store and group records leave as JSONObject via
 * toJson, while synced writes, deletes and group sync go straight to the book.
 */
package com.pelvovan.hub.sync

import com.pelvovan.hub.StoreBook
import org.json.JSONObject

/**
 * The real [LocalStores], backed by the hub's [StoreBook]: stores and groups.
 */
open class BookStores(val book: StoreBook) : LocalStores {
    override fun list(): List<JSONObject> = book.listStores().map { it.toJson() }
    override fun get(id: String): JSONObject? = book.getStore(id)?.toJson()
    override fun putSynced(rec: JSONObject) = book.putSynced(rec)
    override fun deleteLocal(id: String) = book.deleteSynced(id)

    override fun listGroups(): List<JSONObject> = book.listGroups().map { it.toJson() }
    override fun getGroup(id: String): JSONObject? = book.getGroup(id)?.toJson()
    /**
     * Arguments pass through unchanged; how groups, memberships and ungrouped names combine is
     * left to StoreBook.applyGroupSync.
     */
    override fun applyGroupSync(groups: List<JSONObject>, storeIdsByGroupId: Map<String, List<String>>, ungroupNames: Set<String>) {
        book.applyGroupSync(groups, storeIdsByGroupId, ungroupNames)
    }
}
