/*
 * Decides how a set of synced store records should be reconciled between this device and the
 * cloud. Records arrive as id-keyed maps of JSONObject, where a missing value or a truthy
 * "deleted" field marks a tombstone. liveEntries filters the tombstones out, and nearly every
 * helper builds on it. fingerprint hashes a canonical form of the live data, and compareSets
 * builds a per-id Diff through storesDiffer and credsDiffer. firstSyncAction combines the counts,
 * the Diff and the fingerprint equality into a Decision. Other helpers merge maps, guard against
 * large or unexplained deletes, prune trash and compare against a recorded baseline; no mutable
 * state is shared.
 */
package com.pelvovan.hub.sync

import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONObject

object SyncPolicy {

    // ── Deletion / trash lifecycle ────────────────────────────────────────────

    /** Trash lifecycle: purge items deleted more than this many days ago. */
    const val TRASH_DAYS = 30

    /** Mass-delete guard: count ABSOLUTE threshold. */
    const val MASS_DELETE_COUNT = 5

    /** Mass-delete guard: ratio threshold. */
    const val MASS_DELETE_RATIO = 0.5

    /** True if a store record is missing or a deletion tombstone (deleted is truthy). */
    fun isDeleted(rec: JSONObject?): Boolean = rec == null || rec.opt("deleted").truthy()

    /** Live (non-deleted) entries of a store map. */
    fun liveEntries(stores: Map<String, JSONObject?>): List<Pair<String, JSONObject>> =
        stores.mapNotNull { (id, rec) -> if (rec == null || isDeleted(rec)) null else id to rec }

    fun liveCount(stores: Map<String, JSONObject?>): Int = liveEntries(stores).size

    // ── Fingerprint / comparison ──────────────────────────────────────────────

    /** Order-insensitive, key-ordered JSON fingerprint over live data incl. stored creds +
     *  group names. */
    fun fingerprint(stores: Map<String, JSONObject?>, groups: List<String> = emptyList()): String {
        // Sorting by id makes the hash independent of map iteration order. Each store is written
        // with a fixed key order, and values go through JSONObject.quote, so a missing field
        // hashes the same as an empty string.
        val storeItems = liveEntries(stores).sortedBy { it.first }.joinToString(",") { (sid, s) ->
            val credsObj = s.optJSONObject("creds") ?: JSONObject()
            // Credential ids are sorted for the same reason, and each box is canonicalised by
            // credBox, so equivalent shapes hash alike.
            val ck = credsObj.keys().asSequence().toList().sorted()
            val credsStr = ck.joinToString(",") { a ->
                val c = credsObj.optJSONObject(a)
                if (c == null) "" else "\"$a\":${credBox(c)}"
            }
            "{\"id\":${sid.jq()},\"name\":${s.optString("name").jq()},\"group\":${s.optString("group").jq()}" +
                ",\"address\":${s.optString("address").jq()},\"phone\":${s.optString("phone").jq()}" +
                ",\"creds\":{$credsStr}}"
        }
        // Blank group names are dropped and the rest sorted, so neither order nor blanks change
        // the hash; duplicate names still count.
        val groupStr = groups.filter { it.isNotEmpty() }.sorted().joinToString(",") { g -> g.jq() }
        val s = "{\"groups\":[$groupStr],\"stores\":[$storeItems]}"
        // The hex loop yields 64 lowercase characters, two per digest byte; a negative byte such
        // as -1 prints as "ff".
        val md = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        return md.joinToString("") { "%02x".format(it) }
    }

    /**
     * Reduces a credential box to one canonical JSON shape, checked in a fixed order. A truthy
     * deleted flag wins over every other field. Next comes a nested "plain" object, then an
     * enc-only or empty marker when there is no top-level u or p, and last the top-level u and p.
     * Example: {"u":"a"} becomes {"p":"","u":"a"}, and {"enc":"x","deleted":1} becomes
     * {"deleted":true}.
     */
    private fun credBox(c: JSONObject): String {
        if (c.opt("deleted").truthy()) return "{\"deleted\":true}"
        val p = c.optJSONObject("plain")
        if (p != null) return "{\"p\":${p.optString("p").jq()},\"u\":${p.optString("u").jq()}}"
        if (!c.has("u") && !c.has("p")) {
            val enc = c.optString("enc")
            if (enc.isNotEmpty()) return "{\"enc\":${enc.jq()}}"
            return "{\"empty\":true}"
        }
        return "{\"p\":${c.optString("p").jq()},\"u\":${c.optString("u").jq()}}"
    }

    /**
     * JSONObject.quote adds the surrounding quotes and escapes special characters, so field values
     * cannot break the canonical string.
     */
    private fun String.jq(): String = JSONObject.quote(this)

    /** True when two stored-creds boxes genuinely differ. */
    fun credsDiffer(a: JSONObject?, b: JSONObject?): Boolean {
        // Takes the union of credential ids from both sides, once each. An id missing on one side
        // is compared against an {"empty":true} placeholder.
        val ids = LinkedHashSet<String>()
        a?.keys()?.let { ks -> while (ks.hasNext()) ids.add(ks.next()) }
        b?.keys()?.let { ks -> while (ks.hasNext()) ids.add(ks.next()) }
        for (id in ids) {
            val ca = a?.optJSONObject(id) ?: JSONObject().put("empty", true)
            val cb = b?.optJSONObject(id) ?: JSONObject().put("empty", true)
            val ad = ca.opt("deleted").truthy()
            val bd = cb.opt("deleted").truthy()
            // Two tombstones are equal whatever else they hold.
            if (ad && bd) continue
            // ae and be are true when the box is not flagged empty, so a missing id, which gets
            // the placeholder, never takes part in the tombstone-versus-live rule below.
            val ae = !ca.opt("empty").truthy()
            val be = !cb.opt("empty").truthy()
            // A tombstone against a real box on the other side is a difference. A tombstone
            // against a missing id is not: it ends at the check below where neither side has u, p
            // or plain.
            if (ad != bd && (ad || bd) && ae && be) return true
            val aHas = ca.has("u") || ca.has("p") || ca.optJSONObject("plain") != null
            val bHas = cb.has("u") || cb.has("p") || cb.optJSONObject("plain") != null
            // An encrypted box against a plaintext box is treated as equal, since ciphertext
            // cannot be compared with plain values.
            if (ca.optString("enc").isNotEmpty() && bHas) continue
            if (cb.optString("enc").isNotEmpty() && aHas) continue
            // When both sides are encrypted, the ciphertext strings are compared directly.
            if (ca.optString("enc").isNotEmpty() && cb.optString("enc").isNotEmpty()) {
                if (ca.optString("enc") != cb.optString("enc")) return true
                continue
            }
            // Covers an enc-only box against an empty one, and two empty boxes; neither counts as
            // a difference.
            if (!aHas && !bHas) continue
            // Nested plain values take precedence over top-level u and p, matching credBox.
            // optString makes absent and empty values compare equal.
            fun u(o: JSONObject) = o.optJSONObject("plain")?.optString("u") ?: o.optString("u")
            fun p(o: JSONObject) = o.optJSONObject("plain")?.optString("p") ?: o.optString("p")
            if (u(ca) != u(cb) || p(ca) != p(cb)) return true
        }
        return false
    }

    /** True when two LIVE store records differ in synced fields (name/group/address/phone/creds). */
    fun storesDiffer(a: JSONObject, b: JSONObject): Boolean {
        // Missing fields read as "" through optString, so an absent field equals an empty one.
        if (a.optString("name") != b.optString("name")) return true
        if (a.optString("group") != b.optString("group")) return true
        if (a.optString("address") != b.optString("address")) return true
        if (a.optString("phone") != b.optString("phone")) return true
        return credsDiffer(a.optJSONObject("creds"), b.optJSONObject("creds"))
    }

    /**
     * Per-id comparison result from compareSets. The id lists contain live records only.
     */
    data class Diff(
        val localCount: Int,
        val remoteCount: Int,
        val localExtra: List<String>,   // in local only (sorted)
        val remoteExtra: List<String>,  // in remote only (sorted)
        val differ: List<String>,       // both sides, content differs (sorted)
    ) {
        val localExtraCount get() = localExtra.size
        val remoteExtraCount get() = remoteExtra.size
        val differCount get() = differ.size
    }

    /**
     * Flattened counts carried in a Decision, plus whether the fingerprints matched and the
     * account flag passed to firstSyncAction.
     */
    data class Summary(
        val localCount: Int,
        val remoteCount: Int,
        val localExtra: Int,
        val remoteExtra: Int,
        val differ: Int,
        val fingerprintsEqual: Boolean,
        val otherAccount: Boolean,
    )

    /**
     * The action is one of "ask", "nothing", "download", "upload" or "link", as chosen by
     * firstSyncAction, and reason names the rule that fired.
     */
    data class Decision(val action: String, val reason: String, val summary: Summary, val diff: Diff)

    /** Live-only per-id diff. */
    fun compareSets(
        localStores: Map<String, JSONObject?>,
        remoteStores: Map<String, JSONObject?>,
    ): Diff {
        /**
         * Tombstones are excluded, so an id that is dead on one side and live on the other shows
         * up as an extra, not as differing.
         */
        val l = liveEntries(localStores).toMap()
        val r = liveEntries(remoteStores).toMap()
        val lk = l.keys
        val rk = r.keys
        /**
         * The !! lookups in differ hold because the ids come from the intersection of both live
         * maps.
         */
        return Diff(
            localCount = lk.size, remoteCount = rk.size,
            localExtra = (lk - rk).sorted(),
            remoteExtra = (rk - lk).sorted(),
            differ = lk.intersect(rk).filter { storesDiffer(l[it]!!, r[it]!!) }.sorted(),
        )
    }

    /** "useLocal" data-change count = localExtra + remoteExtra + differ. */
    fun useLocalChangeCount(diff: Diff): Int = diff.localExtraCount + diff.remoteExtraCount + diff.differCount

    // ── Merge / conflict ──────────────────────────────────────────────────────

    /** True if any record in the map is a deletion tombstone. */
    fun hasTombstone(stores: Map<String, JSONObject?>): Boolean =
        stores.values.any { it != null && isDeleted(it) }

    /** Cloud-wipe guard: an EMPTY local must never overwrite a non-empty remote unless local
     *  holds tombstones explaining the emptiness. */
    fun neverUploadEmpty(localStores: Map<String, JSONObject?>, remoteStores: Map<String, JSONObject?>): Boolean =
        liveCount(localStores) == 0 && liveCount(remoteStores) > 0 && !hasTombstone(localStores)

    /** Keep-both merge of store maps: live records from either side survive, both-live ones are merged. */
    fun mergeKeepBoth(local: Map<String, JSONObject?>, remote: Map<String, JSONObject?>): MutableMap<String, JSONObject?> {
        // Insertion order puts local ids first, followed by ids only the remote has.
        val out = LinkedHashMap<String, JSONObject?>()
        // The key-set union visits each id once.
        for (id in (local.keys + remote.keys)) {
            val lr = local[id]?.let { if (isDeleted(it)) null else it }
            val rr = remote[id]?.let { if (isDeleted(it)) null else it }
            // An id that is dead or absent on both sides gets no entry at all, not a tombstone.
            if (lr == null && rr == null) continue      // both sides deleted → stays deleted
            if (lr == null) { out[id] = rr; continue }   // remote-only live → recover
            if (rr == null) { out[id] = lr; continue }   // local-only live  → keep
            // The both-live case is passed to Merge.mergeStores as single-entry maps, and only
            // that id's result is kept.
            out[id] = Merge.mergeStores(mapOf(id to lr), mapOf(id to rr))[id] // both live → merge
        }
        return out
    }

    /** Group mirror of [mergeKeepBoth] keyed by group id. */
    fun mergeKeepBothGroups(local: Map<String, JSONObject?>, remote: Map<String, JSONObject?>): MutableMap<String, JSONObject?> {
        // Same control flow as mergeKeepBoth, with Merge.mergeGroups resolving ids that are live
        // on both sides.
        val out = LinkedHashMap<String, JSONObject?>()
        for (id in (local.keys + remote.keys)) {
            val lr = local[id]?.let { if (isDeleted(it)) null else it }
            val rr = remote[id]?.let { if (isDeleted(it)) null else it }
            if (lr == null && rr == null) continue
            if (lr == null) { out[id] = rr; continue }
            if (rr == null) { out[id] = lr; continue }
            out[id] = Merge.mergeGroups(mapOf(id to lr), mapOf(id to rr))[id]
        }
        return out
    }

    // ── Reconcile math ────────────────────────────────────────────────────────

    /** Decide what to do on first sync from the local and remote stores. Pure. */
    fun firstSyncAction(
        localStores: Map<String, JSONObject?>,
        remoteStores: Map<String, JSONObject?>,
        localGroups: List<String> = emptyList(),
        remoteGroups: List<String> = emptyList(),
        otherAccount: Boolean = false,
    ): Decision {
        // Counts, the diff and the fingerprints are all computed before any rule runs, so every
        // returned Decision carries a full Summary.
        val localCount = liveCount(localStores)
        val remoteCount = liveCount(remoteStores)
        val diff = compareSets(localStores, remoteStores)
        // The fingerprints include group names, but compareSets ignores groups.
        val eq = fingerprint(localStores, localGroups) == fingerprint(remoteStores, remoteGroups)
        val summary = Summary(
            localCount, remoteCount, diff.localExtraCount, diff.remoteExtraCount, diff.differCount, eq, otherAccount,
        )
        // The rules run in this order, and the first match wins. A differing account always asks
        // unless both sides are empty.
        if (otherAccount && (localCount > 0 || remoteCount > 0)) return Decision("ask", "otherAccount", summary, diff)
        if (localCount == 0 && remoteCount == 0) return Decision("nothing", "bothEmpty", summary, diff)
        if (localCount == 0 && remoteCount > 0) return Decision("download", "localEmpty", summary, diff)
        if (localCount > 0 && remoteCount == 0) return Decision("upload", "cloudEmpty", summary, diff)
        // "ask" needs both a fingerprint mismatch and a non-zero diff. Example: the same single
        // store on both sides with different group lists gives eq false and all diff counts 0, so
        // the result is "link".
        if (!eq && (diff.localExtraCount != 0 || diff.remoteExtraCount != 0 || diff.differCount != 0)) {
            return Decision("ask", "differ", summary, diff)
        }
        return Decision("link", "equal", summary, diff)
    }

    // ── Per-op net-impact guards ──────────────────────────────────────────────

    /** Mass-delete guard. A delete of more than [MASS_DELETE_COUNT] records is ALWAYS
     *  mass-delete; otherwise only when it removes more than [MASS_DELETE_RATIO] of the live
     *  data. [deleteCount] = ids this state would delete. */
    fun isMassDelete(currentLiveCount: Int, deleteCount: Int): Boolean {
        // Examples: 6 deletes is always mass. 3 of 5 live gives 0.6, which exceeds 0.5, so it is
        // mass. 2 of 4 gives exactly 0.5, so it is not. With 0 live records, 1 to 5 deletes are
        // not mass.
        if (deleteCount <= 0) return false
        if (deleteCount > MASS_DELETE_COUNT) return true
        return currentLiveCount > 0 && deleteCount.toDouble() / currentLiveCount > MASS_DELETE_RATIO
    }

    /** Live entries this remote state would delete locally (present live here, absent/dead there). */
    fun incomingDeleteCount(currentStores: Map<String, JSONObject?>, merged: Map<String, JSONObject?>): Int =
        liveEntries(currentStores).count { (id, _) -> merged[id] == null || isDeleted(merged[id]!!) }

    /** Mirror of [incomingDeleteCount] for the UPLOAD direction: live entries the remote would
     *  lose when this merged set is pushed. */
    fun outgoingDeleteCount(remoteStores: Map<String, JSONObject?>, nextStores: Map<String, JSONObject?>): Int =
        incomingDeleteCount(remoteStores, nextStores)

    /** Live entries present NOW but unexplained by merged (neither retained nor tombstone). */
    fun unexplainedDeleteCount(currentStores: Map<String, JSONObject?>, merged: Map<String, JSONObject?>): Int =
        liveEntries(currentStores).count { (id, _) -> merged[id] == null }

    // ── Trash lifecycle ─────────────────────────────────────────────────────────

    /** True if a trash item with this deletedAt window has not yet expired. */
    fun trashExpiry(deletedAt: String, now: String, days: Int = TRASH_DAYS): Boolean {
        // An empty or unparseable timestamp on either side counts as expired, so pruneTrash drops
        // that item.
        val t = parseIso(deletedAt) ?: return false
        val n = parseIso(now) ?: return false
        // The comparison is in epoch seconds: 30 days is 2,592,000 seconds, and an item exactly at
        // that age is kept. A deletedAt later than now gives a negative gap, so the item is kept.
        return n - t <= days.toLong() * 24 * 60 * 60
    }

    /** Drop expired trash entries. */
    fun pruneTrash(trash: JSONObject, now: String, days: Int = TRASH_DAYS): JSONObject {
        // Builds a new object and leaves the input trash untouched.
        val out = JSONObject()
        for (id in trash.keys().asSequence().toList()) {
            // Entries that are not JSON objects are dropped, and so are items with no deletedAt,
            // because "" fails to parse.
            val item = trash.optJSONObject(id) ?: continue
            if (trashExpiry(item.optString("deletedAt"), now, days)) out.put(id, item)
        }
        return out
    }

    // ── Cross-device periodic logic ─────────────────────────────────────────────

    data class CloudMeta(val modifiedTime: String = "", val md5Checksum: String = "")

    /**
     * The download and upload flags mirror the action: "pull" downloads, "push" uploads, "sync"
     * does both, and "skip" does neither.
     */
    data class PeriodicPlan(
        val action: String,        // "pull" | "push" | "sync" | "skip"
        val download: Boolean,
        val upload: Boolean,
        val localChanged: Boolean,
        val cloudChanged: Boolean,
    )

    /** Baseline-compared cross-device "what to do".
     *  localFingerprint/cloudMeta = current; last* = the recorded baseline. */
    fun periodicPlan(
        localFingerprint: String,
        lastLocalFingerprint: String?,
        cloudMeta: CloudMeta?,
        lastCloudMeta: CloudMeta?,
    ): PeriodicPlan {
        /**
         * With no recorded local baseline, local always counts as changed.
         */
        val localChanged = lastLocalFingerprint == null || localFingerprint != lastLocalFingerprint
        /**
         * The cloud counts as unchanged only when both metas exist, modifiedTime and md5Checksum
         * both match, and modifiedTime is non-empty. A missing baseline therefore reads as
         * changed.
         */
        val cloudChanged = !(cloudMeta != null && lastCloudMeta != null &&
            cloudMeta.modifiedTime == lastCloudMeta.modifiedTime &&
            cloudMeta.md5Checksum == lastCloudMeta.md5Checksum &&
            cloudMeta.modifiedTime.isNotEmpty())
        /**
         * Example: on a first run with no baselines, both sides count as changed, so the plan is
         * "sync".
         */
        return when {
            !localChanged && cloudChanged -> PeriodicPlan("pull", true, false, false, true)
            localChanged && !cloudChanged -> PeriodicPlan("push", false, true, true, false)
            localChanged && cloudChanged -> PeriodicPlan("sync", true, true, true, true)
            else -> PeriodicPlan("skip", false, false, false, false)
        }
    }

    // ── Decision extras ─────────────────────────────────────────────────────────

    /** Extras describing a decision's action + diff summary. */
    fun decisionExtras(d: Decision, previousEmail: String = "", email: String = ""): JSONObject =
        JSONObject()
            .put("reason", d.reason)
            .put("action", d.action)
            .put("previousEmail", previousEmail)
            .put("email", email)
            .put("changeCount", useLocalChangeCount(d.diff))
            .put("localCount", d.summary.localCount)
            .put("remoteCount", d.summary.remoteCount)
            .put("localExtra", d.summary.localExtra)
            .put("remoteExtra", d.summary.remoteExtra)
            .put("differ", d.summary.differ)
            .put("otherAccount", d.summary.otherAccount)

    // ── Group names live-only ───────────────────────────────────────────────────

    /** Non-empty names of live groups. */
    fun groupNames(groups: Map<String, JSONObject?>): List<String> =
        liveEntries(groups).map { it.second.optString("name") }.filter { it.isNotEmpty() }

    // ── ISO / JSON value helpers ────────────────────────────────────────────────

    private fun parseIso(s: String): Long? {
        // An empty string returns null without attempting a parse.
        if (s.isEmpty()) return null
        return try {
            // The first attempt parses the text as an ISO instant.
            Instant.parse(s).epochSecond
        } catch (_: DateTimeParseException) {
            // The retry replaces spaces with "T" to accept a space between date and time; any
            // failure there returns null.
            try { Instant.parse(s.replace(" ", "T")).epochSecond } catch (_: Exception) { null }
        }
    }

    /**
     * Applies script-style falsiness to raw JSON values: null, JSONObject.NULL, false, integer 0,
     * long 0, double 0.0 and "" are false. Any other value is true, including strings such as
     * "false" or "0".
     */
    private fun Any?.truthy(): Boolean {
        if (this == null || this == JSONObject.NULL || this == false || this == 0 || this == 0L ||
            this == 0.0 || this == ""
        ) return false
        // Any Boolean left at this point can only be true, because false was already rejected;
        // other types return true.
        return if (this is Boolean) this else true
    }
}
