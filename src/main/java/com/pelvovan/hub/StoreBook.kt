/*
 * Keeps a list of stores and named groups in two JSON files and re-reads both from disk on every
 * call. read loads the arrays, drops entries without id or name, adds missing group objects,
 * backfills store orders and quietly saves the result when that changed anything. Each mutation
 * edits the Doc that read returned and hands it to write, which replaces stores.json, then
 * groups.json, then calls onWrite. Stores point at groups only by name, so renames, removals and
 * moves keep the two lists in step by matching names. The sort helpers rank grouped stores by
 * group order and name, then by store order or store name, with ungrouped stores last.
 */
package com.pelvovan.hub

import java.io.File
import java.text.Collator
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-backed store list. Two files in [dir]:
 *  - stores.json  — a JSON array of store objects
 *  - groups.json  — a JSON array of group objects (explicit, ordered)
 *
 * Stores reference their group by NAME; groups carry identity, order and
 * timestamps. Renaming a group rewrites every member's `group` field;
 * removing a group reverts its members to ungrouped.
 *
 * Reading also migrates: any trimmed non-empty store group name without a
 * group object gets one (id from [derivedGroupId], appended in first-seen
 * order), and when every store has order 0 the store `order` is backfilled
 * per (trimmed lowercase) group in array order (0,1,2…).
 *
 * Files are replaced atomically by writing a .tmp file and renaming it.
 */
class StoreBook(
    private val dir: File,
    private val now: () -> String = { nowIso() }
) {
    /** Stores and groups as read by [read]; mutations edit them in place and
     *  hand them to [write]. */
    class Doc(val stores: MutableList<Store>, var groups: MutableList<Group>)
    /** Called after a [write] with `notify` set, i.e. after every mutation. */
    var onWrite: (() -> Unit)? = null
    // Computed from dir on each access; writeAtomic puts the matching .tmp file beside each of
    // these.
    private val storesFile get() = File(dir, "stores.json")
    private val groupsFile get() = File(dir, "groups.json")

    /** Root-locale collator used for alphabetical ordering. */
    private val coll: Collator = Collator.getInstance(Locale.ROOT)

    // Any failure, such as a missing file, an unreadable file or text that is not a JSON array,
    // yields null. read treats a null stores array as empty and a null groups array as groups.json
    // being absent.
    private fun readArray(f: File): JSONArray? = try {
        JSONArray(f.readText())
    } catch (e: Exception) {
        null
    }

    /** Read + migrate (see class doc). Persists both files without notifying
     *  when groups.json was missing while stores exist, a group object was
     *  added, or store orders were backfilled. */
    @Synchronized
    fun read(): Doc {
        // One timestamp for the whole read, so every group object created by migration gets the
        // same createdAt and updatedAt.
        val t = now()
        val sa = readArray(storesFile) ?: JSONArray()
        // Non-object entries are skipped and stores lacking an id or name are dropped, so they
        // disappear from stores.json at the next write.
        var stores = (0 until sa.length()).mapNotNull { sa.optJSONObject(it) }
            .map { Store.fromJson(it) }.filter { it.id.isNotEmpty() && it.name.isNotEmpty() }
        // Kept apart from groups so that groupsDerivedOrUnion below can tell an unreadable
        // groups.json from one holding an empty array.
        val ga = readArray(groupsFile)
        var groups = ga?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { Group.fromJson(it, t) }.filter { it.id.isNotEmpty() && it.name.isNotEmpty() }
        } ?: emptyList()

        val beforeGroups = groups.size
        // reconcileGroups reads only group names, so running it before the order backfill gives
        // the same result.
        groups = reconcileGroups(stores, groups, t)   // derive first
        val backfilled = assignStoreOrders(stores)
        // assignStoreOrders returns the same list when any order is non-zero, so this is then
        // false. Example: stores in groups A, A, "" all at 0 become 0, 1, 0; the second differs,
        // so the doc is saved.
        val orderChanged = backfilled.indices.any { backfilled[it].order != stores[it].order }
        stores = backfilled
        // True when groups.json could not be read but stores were read or stores.json exists, so a
        // missing groups.json is created even from an empty stores file.
        val groupsDerivedOrUnion = ga == null &&
            (stores.isNotEmpty() || storesFile.exists())
        // reconcile unioned names that have stores but no object
        val unionChanged = groups.size != beforeGroups
        val doc = Doc(stores.toMutableList(), groups.toMutableList())
        // Migration saves pass notify = false, so onWrite fires only for real mutations.
        if (groupsDerivedOrUnion || unionChanged || orderChanged) {
            try {
                write(doc, notify = false)
            } catch (e: Exception) {
                // best effort: the migrated doc is returned even if it can't be saved
            }
        }
        // The returned lists are mutable; mutation methods change them and pass the same Doc to
        // write.
        return doc
    }

    @Synchronized
    fun write(doc: Doc, notify: Boolean = true) {
        // Creates the directory on the first write if it does not exist yet.
        dir.mkdirs()
        // Stores are written unfiltered, before groups. If the groups write fails, stores.json
        // already holds the new list, and the next read re-derives a group object for any store
        // group name left without one.
        writeAtomic(storesFile, JSONArray().apply { doc.stores.forEach { put(it.toJson()) } }.toString())
        writeAtomic(groupsFile, JSONArray().apply {
            // Groups without an id or name are dropped on the way out, matching read's filter.
            doc.groups.filter { it.id.isNotEmpty() && it.name.isNotEmpty() }
                .forEach { put(it.toJson()) }
        }.toString())
        if (notify) onWrite?.invoke()   // after BOTH files committed
    }

    // The text is written in full to a sibling file named after the target, then renamed over it.
    private fun writeAtomic(f: File, text: String) {
        val tmp = File(dir, "${f.name}.tmp")
        tmp.writeText(text)
        tmp.renameTo(f)
    }

    // Every listing goes through read, so it can also trigger a migration save.
    fun listStores(): List<Store> { val d = read(); return sortStores(d.stores, d.groups) }
    fun getStore(id: String): Store? = read().stores.firstOrNull { it.id == id }

    // Lower order first; equal orders fall back to collator order of names.
    fun listGroups(): List<Group> = read().groups.sortedWith { a, b ->
        if (a.order != b.order) a.order.compareTo(b.order) else coll.compare(a.name, b.name)
    }

    fun getGroup(id: String): Group? = read().groups.firstOrNull { it.id == id }

    /**
     * Custom ordering keyed on store.group: grouped stores first, by the
     * group's order from groups.json (names without an object rank last among
     * grouped), then group name; ungrouped last. Within a group, ties by
     * store.order, then name.
     */
    fun sortStores(stores: List<Store>, groups: List<Group>): List<Store> {
        // Keyed by lowercased group name; if two groups share a lowercase name, the later one's
        // order wins. Example: groups B (order 0) and A (order 1), stores in "a", "b", "x" (no
        // object) and "" sort as b, a, x, then ungrouped.
        val rank = HashMap<String, Int>()
        groups.forEach { rank[it.name.lowercase()] = it.order }
        return stores.sortedWith { a, b ->
            val ga = a.group.trim(); val gb = b.group.trim()
            val ungA = ga.isEmpty(); val ungB = gb.isEmpty()
            // A grouped store always precedes an ungrouped one, before any rank is consulted.
            if (ungA != ungB) return@sortedWith if (!ungA) -1 else 1
            // Rank 0 is only used when both are ungrouped; group names with no object rank after
            // every real group order.
            val ra = if (ungA) 0 else (rank[ga.lowercase()] ?: 1_000_000_000)
            val rb = if (ungB) 0 else (rank[gb.lowercase()] ?: 1_000_000_000)
            if (ra != rb) return@sortedWith ra.compareTo(rb)
            // Names equal after lowercasing count as the same group and fall through to per-store
            // ordering.
            if (ga.lowercase() != gb.lowercase()) return@sortedWith coll.compare(ga, gb.lowercase())
            // Inside one group the explicit store order decides; equal orders fall back to
            // collator order of store names.
            if (a.order != b.order) return@sortedWith a.order.compareTo(b.order)
            coll.compare(a.name, b.name)
        }
    }

    /** Same group ordering as [sortStores], ungrouped LAST; within a group by store NAME A→Z (case-insensitive), then id. */
    fun listStoresByName(): List<Store> { val d = read(); return sortByName(d.stores, d.groups) }

    // Ranks groups exactly as sortStores does, but inside a group ignores store order entirely.
    fun sortByName(stores: List<Store>, groups: List<Group>): List<Store> {
        // group rank from groups.json; unknown groups after known ones, ungrouped last
        val rank = HashMap<String, Int>()   // key: lowercased group name
        groups.forEach { rank[it.name.lowercase()] = it.order }
        return stores.sortedWith { a, b ->
            val ga = a.group.trim(); val gb = b.group.trim()
            val ungA = ga.isEmpty(); val ungB = gb.isEmpty()
            if (ungA != ungB) return@sortedWith if (!ungA) -1 else 1       // ungrouped last
            val ra = if (ungA) 0 else (rank[ga.lowercase()] ?: 1_000_000_000)
            val rb = if (ungB) 0 else (rank[gb.lowercase()] ?: 1_000_000_000)
            if (ra != rb) return@sortedWith ra.compareTo(rb)
            if (ga.lowercase() != gb.lowercase()) return@sortedWith coll.compare(ga.lowercase(), gb.lowercase())
            // same group: store NAME A→Z (case-insensitive), tie-break by id
            val na = a.name.trim().lowercase(); val nb = b.name.trim().lowercase()
            // The final id comparison is plain String order, so stores with identical names still
            // get a fixed position.
            val nc = coll.compare(na, nb)
            if (nc != 0) return@sortedWith nc
            a.id.compareTo(b.id)
        }
    }

    // ---- Migration helpers -------------------------------------------------

    /** Keeps the valid groups (first of each case-insensitive name), then
     *  appends an object for every trimmed non-empty store group name that
     *  has none yet, in first-seen (array) order. */
    private fun reconcileGroups(stores: List<Store>, groups: List<Group>, t: String): List<Group> {
        // Holds lowercased names; a later group whose name matches an earlier one
        // case-insensitively is dropped.
        val seen = HashSet<String>()
        val out = mutableListOf<Group>()
        // existing groups FIRST (in their current order, de-duped)
        for (g in groups) if (g.id.isNotEmpty() && g.name.isNotEmpty() && seen.add(g.name.lowercase())) out.add(g)
        // then ONLY names that still have stores but no object get appended (preserving first-seen/array order)
        for (s in stores) {
            val name = s.group.trim(); if (name.isEmpty()) continue
            // A derived group's order is its index in out. Example: two kept groups with orders 0
            // and 5 give the first new name order 2.
            if (seen.add(name.lowercase())) out.add(Group(derivedGroupId(name), name, out.size, t, t))
        }
        return out
    }

    /** Backfill per-group `order` when (and only when) every store sits at the
     *  default 0. Indices assigned per (trimmed lowercase) group in array
     *  order, starting at 0. */
    private fun assignStoreOrders(stores: List<Store>): List<Store> {
        // A single non-zero order disables the backfill, so orders such as 0, 0, 3 are left as
        // they are; an empty list comes back unchanged.
        if (stores.any { it.order != 0 }) return stores   // already has custom order
        val counters = HashMap<String, Int>()
        return stores.map { s ->
            val key = s.group.trim().lowercase()
            // One counter per trimmed lowercase group, with ungrouped stores under the empty key.
            // Example: groups "A", " a", "B" get orders 0, 1, 0.
            val idx = counters[key] ?: 0
            counters[key] = idx + 1
            s.copy(order = idx)
        }
    }

    // ---- Helpers shared by store/group mutations ---------------------------

    private fun findGroupByName(doc: Doc, name: String): Group? {
        // A blank name never matches. Stored group names are lowercased but not trimmed before
        // comparing.
        val key = name.trim().lowercase(); if (key.isEmpty()) return null
        return doc.groups.firstOrNull { it.name.lowercase() == key }
    }

    // One past the highest group order, or 0 with no groups. Example: orders 0 and 3 give 4.
    private fun nextGroupOrder(doc: Doc): Int = (doc.groups.maxOfOrNull { it.order } ?: -1) + 1

    // One past the highest order among stores whose trimmed, case-insensitive group matches, or 0
    // for an empty group. Example: orders 0, 1 and 4 give 5.
    private fun nextStoreOrder(doc: Doc, groupName: String): Int {
        val key = groupName.trim().lowercase()
        return (doc.stores.filter { it.group.trim().lowercase() == key }
            .maxOfOrNull { it.order } ?: -1) + 1
    }

    /** Returns the group object for `name` (trimmed, at most 40 chars),
     *  creating one with a random UUID if none exists yet. Mutates doc.groups
     *  in place. */
    private fun ensureGroupForName(doc: Doc, name: String, t: String): Group? {
        // An existing group is returned with its own spelling, and a blank name creates nothing
        // and returns null. New groups get a random UUID, unlike the derived ids used by read.
        val clean = name.trim().take(GROUP_NAME_MAX); if (clean.isEmpty()) return null
        findGroupByName(doc, clean)?.let { return it }
        val g = Group(UUID.randomUUID().toString(), clean, nextGroupOrder(doc), t, t)
        doc.groups.add(g)
        return g
    }

    // ---- Store mutations ---------------------------------------------------

    @Synchronized
    fun createStore(fields: Store): Store {
        // require throws IllegalArgumentException for an empty name before any file is read.
        val s = fields.sanitized(); require(s.name.length > 0)
        val doc = read(); val t = now()
        // The result is unused; the call only makes sure the store's group exists as an object.
        ensureGroupForName(doc, s.group, t)
        // Any id, createdAt or updatedAt in fields is replaced, and the store is appended at the
        // end of its group.
        val created = s.copy(id = UUID.randomUUID().toString(), createdAt = t, updatedAt = t,
            order = nextStoreOrder(doc, s.group))
        doc.stores.add(created)
        write(doc)
        return created
    }

    /** Edit: within the same group the store takes `input.order`; a group
     *  change appends it to the new group. createdAt is kept. */
    @Synchronized
    fun updateStore(id: String, input: Store): Store? {
        val doc = read()
        // An unknown id returns null without writing.
        val idx = doc.stores.indexOfFirst { it.id == id }; if (idx < 0) return null
        val old = doc.stores[idx]
        val next = input.copy(id = id).sanitized(); require(next.name.length > 0)
        val t = now()
        // Exact string comparison, so a change only in case or spacing also counts as a group
        // change and appends the store to the end.
        val final = if (next.group != old.group) {
            ensureGroupForName(doc, next.group, t)
            next.copy(order = nextStoreOrder(doc, next.group))
        } else {
            next.copy(order = input.order)
        }
        val updated = final.copy(createdAt = old.createdAt, updatedAt = t)
        doc.stores[idx] = updated
        write(doc)
        return updated
    }

    @Synchronized
    fun removeStore(id: String): Boolean {
        // When nothing matched, nothing is written and onWrite is not called.
        val doc = read(); val removed = doc.stores.removeAll { it.id == id }
        if (removed) write(doc); return removed
    }

    /** Inserts or replaces a store by id (a new UUID when the id is empty).
     *  updatedAt is always now; createdAt is kept, or now when empty. */
    @Synchronized
    fun upsertStore(input: Store): Store {
        val s = input.sanitized()
        require(s.name.length > 0)
        val doc = read()
        val t = now()
        ensureGroupForName(doc, s.group, t)
        // An empty id is an insert under a fresh UUID.
        val id = s.id.ifEmpty { UUID.randomUUID().toString() }
        val idx = doc.stores.indexOfFirst { it.id == id }
        return if (idx < 0) {
            // A non-zero order from the input is kept; 0 means append to the end of the group.
            val order = if (s.order != 0) s.order else nextStoreOrder(doc, s.group)
            val created = s.copy(id = id, createdAt = if (s.createdAt.isEmpty()) t else s.createdAt,
                updatedAt = t, order = order)
            doc.stores.add(created)
            write(doc)
            created
        } else {
            val old = doc.stores[idx]
            // Moving to another group, by exact string, appends; otherwise the caller's order is
            // taken as given.
            val nextOrder = if (s.group != old.group) nextStoreOrder(doc, s.group) else s.order
            // On update, the stored createdAt wins over the input's, and now() fills it only when
            // it was empty.
            val updated = s.copy(id = id, createdAt = if (old.createdAt.isEmpty()) t else old.createdAt,
                updatedAt = t, order = nextOrder)
            doc.stores[idx] = updated
            write(doc)
            updated
        }
    }

    /** Drag-move. `group` is the TARGET group name ("" = ungrouped);
     *  `beforeId` is the store to insert before in the target group, or
     *  null/not-found → append. The target group's members (the moved store
     *  included) are re-packed 0..n-1; other stores keep their order. */
    @Synchronized
    fun moveStore(id: String, group: String, beforeId: String? = null): Store {
        val doc = read()
        // An unknown id throws GroupError NOT_FOUND before anything changes.
        val src = doc.stores.firstOrNull { it.id == id } ?: throw GroupError("NOT_FOUND")
        val t = now()
        // The store's group becomes this trimmed, clipped name, so it matches the group object
        // ensureGroupForName finds or creates.
        val target = group.trim().take(GROUP_NAME_MAX)
        if (target.isNotEmpty()) ensureGroupForName(doc, target, t)
        val moved = src.copy(group = target, updatedAt = t)   // source leaves its old group

        // target group's remaining members (source excluded), in order, then splice the moved store
        val members = doc.stores.filter { it.id != id && it.group == target }.sortedBy { it.order }
        // Example: members x(0), y(1), z(2) with beforeId = y give insertAt 1, so the new list is
        // x, moved, y, z with orders 0, 1, 2, 3.
        val insertAt = if (beforeId != null) members.indexOfFirst { it.id == beforeId } else -1
        val newMembers = if (insertAt >= 0) members.subList(0, insertAt) + moved + members.subList(insertAt, members.size)
                         else members + moved
        // re-pack the full target group 0..n-1
        val newOrder = HashMap<String, Int>()   // id → new order for members of `target`
        newMembers.forEachIndexed { i, s -> newOrder[s.id] = i }
        // apply to target members only; stores outside the target are untouched
        for (i in doc.stores.indices) {
            val s = doc.stores[i]
            // Only stores in newMembers get an entry, so stores outside the target are skipped
            // here, while the moved store itself is included.
            val targetOrder = newOrder[s.id] ?: continue
            when {
                s.id == id -> doc.stores[i] = moved.copy(order = targetOrder)
                target.isEmpty() && s.order != targetOrder -> doc.stores[i] = s.copy(order = targetOrder, updatedAt = t)  // ungrouped re-pack bumps updatedAt
                else -> doc.stores[i] = s.copy(order = targetOrder)   // target member re-ranked
            }
        }
        // Touches the target group's updatedAt so the move shows up as a change to that group.
        if (target.isNotEmpty()) findGroupByName(doc, target)?.let { g -> doc.groups[doc.groups.indexOf(g)] = g.copy(updatedAt = t) }
        write(doc)
        // Returns the stored copy, which carries the re-packed order.
        return doc.stores.first { it.id == id }
    }

    // ---- Group mutations ---------------------------------------------------

    /** Names are trimmed and clipped to 40 characters. Every mutation bumps
     *  the affected objects' updatedAt. */
    @Throws(GroupError::class)
    @Synchronized
    fun createGroup(name: String): Group {
        // Validation happens before read, so an empty name throws without touching the files.
        val clean = name.trim().take(GROUP_NAME_MAX)
        if (clean.isEmpty()) throw GroupError("EMPTY")
        val doc = read()
        // Taken means any existing group with the same name ignoring case.
        if (findGroupByName(doc, clean) != null) throw GroupError("TAKEN")
        val t = now()
        val g = Group(UUID.randomUUID().toString(), clean, nextGroupOrder(doc), t, t)
        doc.groups.add(g)
        write(doc)
        return g
    }

    @Throws(GroupError::class)
    @Synchronized
    fun renameGroup(id: String, name: String): Group {
        val clean = name.trim().take(GROUP_NAME_MAX)
        if (clean.isEmpty()) throw GroupError("EMPTY")
        val doc = read()
        val idx = doc.groups.indexOfFirst { it.id == id }; if (idx < 0) throw GroupError("NOT_FOUND")
        // Renaming a group to a different-case form of its own name is allowed.
        findGroupByName(doc, clean)?.let { if (it.id != id) throw GroupError("TAKEN") }
        val g = doc.groups[idx]
        // Exact comparison, so a case-only rename still goes through and bumps updatedAt.
        if (g.name == clean) return g   // unchanged name: do NOT bump updatedAt or rewrite
        val t = now()
        doc.groups[idx] = g.copy(name = clean, updatedAt = t)
        // Only stores whose group equals the old name exactly are moved to the new name.
        for (i in doc.stores.indices) if (doc.stores[i].group == g.name) doc.stores[i] = doc.stores[i].copy(group = clean, updatedAt = t)
        write(doc)
        return doc.groups[idx]
    }

    /** Removes the group object; its stores become ungrouped and are appended,
     *  in array order, after the existing ungrouped stores. */
    @Synchronized
    fun removeGroup(id: String): Boolean {
        val doc = read()
        // An unknown id throws GroupError NOT_FOUND; otherwise the result is true.
        val idx = doc.groups.indexOfFirst { it.id == id }; if (idx < 0) throw GroupError("NOT_FOUND")
        val name = doc.groups[idx].name
        val t = now()
        doc.groups.removeAt(idx)
        // Starts one past the highest ungrouped order. Example: ungrouped orders 0, 1 and 4 give
        // the former members 5, 6 and so on.
        var next = (doc.stores.filter { it.group != name && it.group.isEmpty() }
            .maxOfOrNull { it.order } ?: -1) + 1
        // Members are found by exact name and keep their array order when renumbered.
        for (i in doc.stores.indices) if (doc.stores[i].group == name) {
            doc.stores[i] = doc.stores[i].copy(group = "", updatedAt = t, order = next); next++
        }
        write(doc)
        return true
    }

    /** Explicit drag order: listed IDs first in the given order, then any group absent from `ids` in its current position; all re-based 0..n-1. Unknown and repeated IDs are ignored. */
    @Synchronized
    fun reorderGroups(ids: List<String>): List<Group> {
        val doc = read(); val t = now()
        val byId = doc.groups.associateBy { it.id }
        val seen = HashSet<String>(); val ordered = mutableListOf<Group>()
        var i = 0
        // Example: groups a, b, c with ids [c, x, a, c] give c 0 and a 1, skipping x and the
        // second c; then b gets 2.
        for (id in ids) { val g = byId[id] ?: continue; if (seen.add(id)) { ordered.add(g.copy(order = i, updatedAt = t)); i++ } }
        for (g in doc.groups) if (g.id !in seen) { ordered.add(g.copy(order = i, updatedAt = t)); i++ }
        doc.groups = ordered
        write(doc)
        // Every group's updatedAt is bumped, including those not listed.
        return listGroups()   // re-read, sorted
    }

    // ---- Sync apply-path ---------------------------------------------------

    /** Upsert keyed on `id`, keeping the given `createdAt`/`updatedAt`; a
     *  missing one defaults to now(). */
    @Synchronized
    fun putSynced(raw: JSONObject) {
        // Entries whose trimmed id fails ID_RE are ignored silently, with no write.
        val id = raw.optString("id").trim(); if (!ID_RE.matches(id)) return   // reject malformed ids
        val s = Store.fromJson(raw).sanitized(); if (s.name.isEmpty()) return
       val doc = read(); val t = now()
       ensureGroupForName(doc, s.group, t)   // a group referenced by a synced store must exist as an object
       // Timestamps from the payload are kept as they are, so synced records keep their remote
       // times instead of the local now().
       val createdAt = raw.optString("createdAt").ifEmpty { t }
       val updatedAt = raw.optString("updatedAt").ifEmpty { t }
       // The order comes from the payload as parsed; no append order is computed here.
       val obj = s.copy(id = id, createdAt = createdAt, updatedAt = updatedAt)
       val idx = doc.stores.indexOfFirst { it.id == id }
       // Replaces an existing store with the same id, otherwise appends it.
       if (idx >= 0) doc.stores[idx] = obj else doc.stores.add(obj)
       write(doc)
    }

    @Synchronized
    fun deleteSynced(id: String) {
        val doc = read()
        // Writes and notifies only when a store was actually removed.
        if (doc.stores.removeAll { it.id == id }) write(doc)
    }

    /** Replaces the groups with the synced list (invalid entries dropped),
     *  moves stores whose group is in `ungroupNames` to ungrouped, then
     *  re-packs each group's stores 0..n-1 when `storeIdsByGroupId` has a
     *  non-empty id list for it: listed stores first in that order, the
     *  remaining members after, by name then id. */
    @Synchronized
    fun applyGroupSync(
        groups: List<JSONObject>,
        storeIdsByGroupId: Map<String, List<String>>,
        ungroupNames: Set<String>
    ) {
        val doc = read(); val t = now()
        // The synced list replaces the local groups entirely, without the case-insensitive
        // de-duplication that read applies.
        doc.groups = groups.map { Group.fromJson(it, t) }
            .filter { it.id.isNotEmpty() && it.name.isNotEmpty() }.toMutableList()
        if (ungroupNames.isNotEmpty()) {
            for (i in doc.stores.indices) {
                // Matching is by exact name; the cleared stores keep their order and updatedAt.
                if (doc.stores[i].group in ungroupNames) doc.stores[i] = doc.stores[i].copy(group = "")
            }
        }
        // Re-pack each listed group's stores to 0..n-1 per the given id order.
        for (g in doc.groups) {
            val ids = storeIdsByGroupId[g.id] ?: continue
            if (ids.isEmpty()) continue
            // withIndex keeps each member's position in doc.stores so it can be updated in place.
            val members = doc.stores.withIndex().filter { it.value.group == g.name }
            val byId = members.associateBy { it.value.id }
            val assigned = HashSet<String>()
            var next = 0
            for (id in ids) {
                val m = byId[id] ?: continue
                // A repeated id in the list keeps its first position only.
                if (!assigned.add(id)) continue
                doc.stores[m.index] = doc.stores[m.index].copy(order = next); next++
            }
            // unlisted members follow the listed ones, by name then id
            for (m in members.filter { it.value.id !in assigned }
                .sortedWith(compareBy({ it.value.name }, { it.value.id }))) {
                doc.stores[m.index] = doc.stores[m.index].copy(order = next); next++
            }
        }
        // Always writes and notifies, even when nothing changed.
        write(doc)
    }
}
