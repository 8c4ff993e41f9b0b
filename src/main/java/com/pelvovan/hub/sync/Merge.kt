/*
 * Reconciles local and remote copies of stores and groups, held as JSON objects keyed by id, and
 * returns new maps without persisting anything. mergeStores and mergeGroups walk the union of both
 * key sets. Entries present on one side only pass through unchanged, and conflicts are settled by
 * deletion markers, rev and text comparison of updatedAt. remoteGroupsOf puts explicit remote
 * groups first and adds groups built by deriveGroupsFromStoresMap. duplicateGroups,
 * matchGroupsByName and matchByName return id mappings, and the two matchers read existing links
 * from a Known implementation.
 */
package com.pelvovan.hub.sync

import com.pelvovan.hub.derivedGroupId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fusión pura de comercios y grupos entre la copia local y la remota.
 */
object Merge {

    /**
     * Existing local↔remote id links that the matchers read. The group methods default to identity
     * rid, no local id and no alias, so a store-only implementation treats every local group id as
     * its own remote id.
     */
    interface Known {
        fun ridOf(localId: String): String
        fun localOf(rid: String): String?
        fun hasAlias(localId: String): Boolean
        fun groupRidOf(localId: String): String = localId
        fun groupLocalOf(gid: String): String? = null
        fun hasGroupAlias(localId: String): Boolean = false
    }

    // momento "vivo" de un comercio: el mayor entre updatedAt del registro y
    // los updatedAt de sus credenciales
    private fun liveTime(rec: JSONObject): String {
        var t = ts(rec.optOrNull("updatedAt"))
        rec.objs("creds").forEach { (_, c) -> t = maxTs(t, c?.optOrNull("updatedAt")) }
        return t
    }

    /**
     * A missing, zero or negative rev and a null record all give 0, so a base without rev only
     * matches a side that also lacks a positive rev.
     */
    private fun recordRev(rec: JSONObject?): Int = rec?.optInt("rev", 0)?.takeIf { it > 0 } ?: 0

    fun mergeStores(
        local: Map<String, JSONObject?>,
        remote: Map<String, JSONObject?>,
        base: Map<String, JSONObject?> = emptyMap(),
    ): MutableMap<String, JSONObject?> {
        val result = LinkedHashMap<String, JSONObject?>()
        // Local ids come first in their order, then remote-only ids, so the result order is
        // deterministic.
        val ids = LinkedHashSet<String>().apply { addAll(local.keys); addAll(remote.keys) }
        for (id in ids) {
            val l = local[id]; val r = remote[id]
            when {
                // An absent or null entry on one side takes the other side verbatim, even if that
                // is null or a tombstone.
                l == null -> { result[id] = r; continue }
                r == null -> { result[id] = l; continue }
            }
            val lDel = l.optOrNull("deleted"); val rDel = r.optOrNull("deleted")
            val lRev = l.optInt("rev", 0); val rRev = r.optInt("rev", 0)
            val b = base[id]

            if (lDel.truthy() && rDel.truthy()) {
                // Both deleted: a bare tombstone with the greater deleted value and the higher
                // rev. All other fields are dropped.
                result[id] = JSONObject().put("deleted", maxTs(lDel, rDel)).put("rev", maxOf(lRev, rRev))
                continue
            }
            if (lDel.truthy() && !rDel.truthy()) {
                // Local deletion survives only if base shows the record alive at the same rev the
                // remote still has, so the remote is untouched since then. For example, with base
                // rev 3 alive and remote rev 3, the local tombstone is kept; a remote at rev 4
                // revives the record. With no base, the live remote always wins.
                val revert = b != null && !b.optOrNull("deleted").truthy() && recordRev(b) == recordRev(r)
                result[id] = if (revert) l else r          // con base: 3-vías (intención del par)
                continue
            }
            if (rDel.truthy() && !lDel.truthy()) {
                // Mirror of the case above: the remote tombstone is kept only when the live local
                // copy still has base's rev.
                val revert = b != null && !b.optOrNull("deleted").truthy() && recordRev(b) == recordRev(l)
                result[id] = if (revert) r else l
                continue
            }

            // ambos vivos: gana el rev mayor; sin rev en ninguno, el updatedAt mayor
            val localWins = if (lRev == 0 && rRev == 0) ts(l.optOrNull("updatedAt")).compareTo(ts(r.optOrNull("updatedAt"))) > 0 else lRev > rRev
            val winner = if (localWins) l else r

            // Credentials are merged key by key whichever record wins. The greater updatedAt text
            // wins and a tie goes to the remote, so local "b" beats remote "a".
            val creds = JSONObject()
            val lc = l.objs("creds"); val rc = r.objs("creds")
            val credIds = LinkedHashSet<String>().apply { addAll(lc.keys); addAll(rc.keys) }
            for (key in credIds) {
                val c: JSONObject? = when {
                    lc[key] == null -> rc[key]
                    rc[key] == null -> lc[key]
                    else -> if (ts(lc[key]!!.optOrNull("updatedAt")).compareTo(ts(rc[key]!!.optOrNull("updatedAt"))) > 0) lc[key] else rc[key]
                }
                // If both sides hold null for a key, it is kept as JSON null rather than dropped.
                creds.put(key, c ?: JSONObject.NULL)
            }

            val merged = JSONObject().apply {
                winner.optOrNull("createdAt")?.let { put("createdAt", it) }
                winner.optOrNull("updatedAt")?.let { put("updatedAt", it) }
                put("creds", creds)
                // The merged rev is the higher of the two, not the winner's, so it never goes
                // down. It is omitted when both are 0.
                val wRev = maxOf(lRev, rRev)
                if (wRev > 0) put("rev", wRev)
                for (f in FIELDS) {
                    // "order" is left out when the winner lacks it. Other missing fields become
                    // "", except avatarColor, which becomes JSON null.
                    if (f == "order" && winner.optOrNull(f) == null) continue
                    put(f, winner.optOrNull(f) ?: if (f == "avatarColor") JSONObject.NULL else "")
                }
            }
            result[id] = merged
        }
        return result
    }

    // ── GRUPOS / carpetas ──────────────────────────────────────────────────

    private fun lc(v: Any?): String = ts(v).trim().lowercase()

    // grupos derivados del campo "group" de los comercios: solo stores VIVOS agrupan
    fun deriveGroupsFromStoresMap(stores: Map<String, JSONObject?>): LinkedHashMap<String, JSONObject> {
        // Groups are keyed by derivedGroupId of the first spelling seen. Names match
        // case-insensitively after trimming.
        val map = LinkedHashMap<String, JSONObject>()
        val ridByName = HashMap<String, String>()   // nombre lc → rid
        for ((id, s) in stores) {
            if (s == null || s.optOrNull("deleted").truthy()) continue
            val name = ts(s.optOrNull("group")).trim()
            if (name.isEmpty()) continue
            val key = name.lowercase()
            // "order" is the map size before insertion, so new groups get 0, 1, 2… in order of
            // first appearance.
            val rid = ridByName.getOrPut(key) {
                val derived = derivedGroupId(name)
                map[derived] = JSONObject()
                    .put("name", name)
                    .put("order", map.size)
                    .put("storeIds", JSONArray())
                    .put("createdAt", ts(s.optOrNull("createdAt")).ifEmpty { ts(s.optOrNull("updatedAt")) })
                    .put("updatedAt", ts(s.optOrNull("updatedAt")).ifEmpty { ts(s.optOrNull("createdAt")) })
                derived
            }
            // Null and deleted stores were skipped above, so only live store ids are listed.
            map[rid]!!.getJSONArray("storeIds").put(id)
        }
        return map
    }

    // grupos efectivos de lo remoto, sin persistir nada:
    //  1) los grupos explícitos (doc.groups) van por delante.
    //  2) los derivados de los comercios (doc.stores con group) se AÑADEN solo si
    //     su nombre no existe ya; si el explícito homónimo no trae miembros,
    //     recibe los storeIds derivados.
    fun remoteGroupsOf(doc: JSONObject?): LinkedHashMap<String, JSONObject?> {
        val final = LinkedHashMap<String, JSONObject?>()
        // Explicit groups keep the document's key order. A value that is not an object becomes a
        // null entry.
        doc?.optJSONObject("groups")?.let { obj ->
            val it = obj.keys()
            while (it.hasNext()) { val gid = it.next(); final[gid] = obj.optJSONObject(gid) }
        }
        val derived = deriveGroupsFromStoresMap(doc?.objs("stores") ?: emptyMap())
        val nameToFinal = HashMap<String, String>()
        // Only live, named explicit groups can absorb derived ones. lc trims and lowercases but
        // does not collapse inner whitespace.
        for ((gid, g) in final) if (g != null && !g.optOrNull("deleted").truthy() && g.optOrNull("name").truthy()) nameToFinal[lc(g.optOrNull("name"))] = gid
        for ((gid, dg) in derived) {
            val name = lc(dg.optOrNull("name"))
            val same = nameToFinal[name]
            if (same != null) {
                val target = final[same]
                // si el grupo de la web ya trae miembros, no tocarlo
                if (target?.optJSONArray("storeIds").let { it == null || it.length() == 0 }) {
                    // Parsing a fresh copy leaves the document's own object unchanged. The
                    // storeIds array itself is shared with the derived group.
                    final[same] = JSONObject(final[same].toString()).put("storeIds", dg.getJSONArray("storeIds"))
                }
                continue
            }
            final[gid] = dg
            nameToFinal[name] = gid
        }
        return final
    }

    // un borrado gana si es igual o posterior al updatedAt del otro lado;
    // entre dos vivos gana el updatedAt mayor (a empate, el remoto)
    fun mergeGroups(
        local: Map<String, JSONObject?>,
        remote: Map<String, JSONObject?>,
    ): LinkedHashMap<String, JSONObject?> {
        val out = LinkedHashMap<String, JSONObject?>()
        val ids = LinkedHashSet<String>().apply { addAll(local.keys); addAll(remote.keys) }
        for (id in ids) {
            val l = local[id]; val r = remote[id]
            when {
                l == null -> { out[id] = r; continue }
                r == null -> { out[id] = l; continue }
            }
            val lDel = l.optOrNull("deleted"); val rDel = r.optOrNull("deleted")
            // Both deleted: the tombstone carries no rev, unlike mergeStores.
            if (lDel.truthy() && rDel.truthy()) out[id] = JSONObject().put("deleted", maxTs(lDel, rDel))
            else if (lDel.truthy()) out[id] = if (ts(lDel).compareTo(ts(r.optOrNull("updatedAt"))) >= 0) JSONObject().put("deleted", lDel) else r
            else if (rDel.truthy()) out[id] = if (ts(rDel).compareTo(ts(l.optOrNull("updatedAt"))) >= 0) JSONObject().put("deleted", rDel) else l
            else if (ts(l.optOrNull("updatedAt")).compareTo(ts(r.optOrNull("updatedAt"))) > 0) out[id] = l else out[id] = r
        }
        return out
    }

    /**
     * Collapses runs of whitespace, so "  Café   Bar " becomes "café bar".
     */
    fun normGroupName(v: Any?): String = ts(v).trim().lowercase().replace(Regex("\\s+"), " ")

    // N≥2 grupos vivos con el mismo nombre normalizado: gana el que existe vivo
    // en remoto; a igualdad, el de createdAt menor y después el id menor.
    // Devuelve { idPerdedor → idGanador }.
    fun duplicateGroups(merged: Map<String, JSONObject?>, remote: Map<String, JSONObject?>): Map<String, String> {
        fun inRemote(id: String): Boolean {
            val g = remote[id]
            return g != null && !g.optOrNull("deleted").truthy()
        }
        // Every id here comes from merged, so the !! holds. The remote createdAt is preferred when
        // the remote copy is alive.
        fun created(id: String): String = ts((if (inRemote(id)) remote[id] else merged[id])!!.optOrNull("createdAt"))

        val byName = LinkedHashMap<String, MutableList<String>>()
        for ((gid, g) in merged) {
            if (g != null && !g.optOrNull("deleted").truthy() && g.optOrNull("name").truthy()) {
                byName.getOrPut(normGroupName(g.optOrNull("name"))) { mutableListOf() }.add(gid)
            }
        }
        val alias = LinkedHashMap<String, String>()
        for ((_, ids) in byName) {
            if (ids.size < 2) continue
            // Example: A exists only locally and was created at "1"; B is live remotely and was
            // created at "5". B is kept and A maps to B.
            val ordered = ids.sortedWith(compareBy<String>(
                { if (inRemote(it)) 0 else 1 },
                { created(it) },
                { it },
            ))
            val keep = ordered[0]
            // Only losers appear in the map; the kept ids are never keys.
            for (lose in ordered.drop(1)) alias[lose] = keep
        }
        return alias
    }

    private fun normOfGroup(v: Any?): String = ts(v).trim().lowercase().replace(Regex("\\s+"), " ")

    // matchByName para CARPETAS: pares por nombre normalizado en orden de
    // aparición (1:1). Devuelve { ridObjetivo → idLocal }.
    fun matchGroupsByName(localGroups: List<JSONObject>, remote: Map<String, JSONObject?>, known: Known): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // "Free" local groups are those whose mapped rid is absent from remote and that have no
        // alias. getString throws if "id" is missing.
        val free = localGroups
            .filter { !remote.containsKey(known.groupRidOf(it.getString("id"))) && !known.hasGroupAlias(it.getString("id")) }
            .toMutableList()
        for ((rid, rg) in remote) {
            if (rg == null || rg.optOrNull("deleted").truthy()) continue
            // Remote groups already linked to a local group are never offered again.
            if (known.groupLocalOf(rid) != null) continue
            if (!rg.optOrNull("name").truthy()) continue
            val i = free.indexOfFirst { normOfGroup(it.optOrNull("name")) == normOfGroup(rg.optOrNull("name")) }
            // The first free candidate in list order is taken and removed, keeping pairs 1:1. With
            // two local "Bar" groups and one remote "bar", the first local one is paired.
            if (i >= 0) { out[rid] = free.removeAt(i).getString("id") }
        }
        return out
    }

    private fun normOfStore(v: Any?): String = ts(v).trim().lowercase().replace(Regex("\\s+"), " ")

    // matchByName: comercios locales sin emparejar por rid ni por alias,
    // emparejados con remotos vivos sin local, por nombre normalizado, en orden
    // de aparición (1:1). Devuelve { ridObjetivo → idLocal }.
    fun matchByName(localStores: List<JSONObject>, remote: Map<String, JSONObject?>, known: Known): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        // Same selection as for groups, using the store-level ridOf and hasAlias.
        val free = localStores
            .filter { !remote.containsKey(known.ridOf(it.getString("id"))) && !known.hasAlias(it.getString("id")) }
            .toMutableList()
        for ((rid, rs) in remote) {
            if (rs == null || rs.optOrNull("deleted").truthy()) continue
            if (known.localOf(rid) != null) continue
            if (!rs.optOrNull("name").truthy()) continue
            val i = free.indexOfFirst { normOfStore(it.optOrNull("name")) == normOfStore(rs.optOrNull("name")) }
            // Removing the match means a local store can pair with at most one remote; unmatched
            // remotes are simply absent from the result.
            if (i >= 0) { result[rid] = free.removeAt(i).getString("id") }
        }
        return result
    }
}
