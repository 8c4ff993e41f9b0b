/*
 * Maps local ids to remote ids and back, for contacts and for groups, using the document's alias
 * tables. In each table the key is the remote id and the value is the local id. Every lookup scans
 * all keys, and a miss falls back to the id itself.
 */
package com.pelvovan.hub.sync

import org.json.JSONObject

/** Merge.Known sobre `aliases` y `groupAliases` del doc. */
class KnownAliases(json: JSONObject, private val core: SyncCore) : Merge.Known {
    val al: JSONObject = json.getJSONObject("aliases")
    /**
     * groupAliases is optional and defaults to an empty table, but a missing aliases makes
     * construction throw.
     */
    val ga: JSONObject = json.optJSONObject("groupAliases") ?: JSONObject()
    override fun ridOf(localId: String) =
        al.keys().asSequence().firstOrNull { al.optString(it) == localId } ?: localId
    override fun localOf(rid: String): String? =
        al.optString(rid).ifEmpty { if (core.stores.get(rid) != null) rid else null }
    override fun hasAlias(localId: String) =
        al.keys().asSequence().any { al.optString(it) == localId }
    override fun groupRidOf(localId: String) =
        ga.keys().asSequence().firstOrNull { ga.optString(it) == localId } ?: localId
    override fun groupLocalOf(gid: String): String? =
        ga.optString(gid).ifEmpty { if (core.stores.getGroup(gid) != null) gid else null }
    override fun hasGroupAlias(localId: String) =
        ga.keys().asSequence().any { ga.optString(it) == localId }
}
