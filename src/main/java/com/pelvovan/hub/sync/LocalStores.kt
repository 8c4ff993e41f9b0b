/*
 * Declares the local store for synced records and account groups, with each record addressed by a
 * string id and exchanged as a JSONObject. Group sync receives all groups, the store ids for each
 * group, and a set of names in one call.
 */
package com.pelvovan.hub.sync

import org.json.JSONObject

/**
 * Armazenamento local dos registros e grupos sincronizados.
 */
interface LocalStores {
    fun get(id: String): JSONObject?
    fun putSynced(rec: JSONObject)
    fun deleteLocal(id: String)
    fun list(): List<JSONObject>
    // Grupos de conta.
    fun getGroup(id: String): JSONObject?
    fun listGroups(): List<JSONObject>
    fun applyGroupSync(
        groups: List<JSONObject>,
        storeIdsByGroupId: Map<String, List<String>>,
        ungroupNames: Set<String>,
    )
}
