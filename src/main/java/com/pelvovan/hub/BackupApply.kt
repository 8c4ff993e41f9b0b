/*
 * Restores an archive onto the device by walking each archive entry in order, matching it against
 * the store list taken before the restore, and writing the store, its credentials, cookies and web
 * storage. Each target store is closed through the callback before anything is written to it. A
 * replace restore then deletes local stores the archive does not name, together with their
 * credentials and profiles. Groups are imported last. The counts and the archive-to-local id map
 * come back in a Result.
 */
package com.pelvovan.hub

import android.content.Context
import com.pelvovan.hub.sync.CredStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies a parsed Aposbak archive onto this device.
 *
 * Session storage restore goes through the [SessionIo] seam. `importGroups`
 * creates every archive group and, on a replace restore, removes local groups
 * that are neither in the archive nor used by any store.
 */
object BackupApply {

  /**
   * Counts of stores added, overwritten and removed, plus how many entries asked for a rebind and
   * the total that setCookies reported for all entries.
   */
  data class Result(
    val added: Int,
    val overwritten: Int,
    val removed: Int,
    /** archive store id → local store id */
    val idMap: Map<String, String>,
    val mayNeedRebind: Int,
    val cookiesSet: Int,
  )

  fun apply(
    ctx: Context,
    archive: Aposbak.Archive,
    mode: Aposbak.Mode,
    sessions: SessionIo = SessionIo.Noop,
    /** Closes a store's open session before it is rewritten or removed. */
    closeStore: (String) -> Unit = {},
    /** Deletes a removed store's WebView profile. */
    deleteProfile: (String) -> Unit = {},
  ): Result {
    val repo = StoreRepo.get(ctx)
    val vault = CredentialVault.get(ctx)
    // The snapshot is taken once, before any writes. Both the per-entry planning and the
    // replace-mode cleanup compare against the pre-restore stores, not against stores upserted in
    // this loop.
    val localBefore = repo.list()
    val idMap = mutableMapOf<String, String>()
    var added = 0
    var overwritten = 0
    var removed = 0
    var mayNeedRebind = 0
    var cookiesSet = 0

    for (raw in archive.entries) {
      val archived = Store.fromJson(raw.getJSONObject("store"))
      // The plan decides from the archive store's name and id against the snapshot. The result has a
      // target id and an action; any action other than "overwrite" is treated as an add.
      val resolved = PortableSession.planEntry(archived.name, archived.id, localBefore)
      // Close the target first so the restore applies to a closed store.
      closeStore(resolved.targetId)
      val saved: Store
      if (resolved.action == "overwrite") {
        // The !! throws if the planned target is not in the repo, which aborts the whole restore
        // part-way.
        val existing = repo.get(resolved.targetId)!!
        // An overwrite keeps the local createdAt. It also keeps the local avatarColor when the
        // archive's is null; any other field comes from the archive.
        saved = archived.copy(
          id = resolved.targetId,
          avatarColor = archived.avatarColor ?: existing.avatarColor,
          createdAt = existing.createdAt,
          updatedAt = nowIso(),
        )
        overwritten++
      } else {
        saved = archived.copy(id = resolved.targetId, updatedAt = nowIso())
        added++
      }
      repo.upsert(saved)
      // Keyed by the archive id, so two entries with the same archive id leave only the last
      // target in the map.
      idMap[archived.id] = resolved.targetId

      // Replace this store's credentials wholesale from the entry.
      if (raw.has("credentials") && !raw.isNull("credentials")) {
        val normalized = PortableSession.normalizeCredentials(raw.optJSONObject("credentials"))
        val fresh = linkedMapOf<String, CredStore.Login>()
        normalized.keys().forEach { role ->
          val c = normalized.getJSONObject(role)
          fresh[role] = CredStore.Login(
            username = c.optString("username"),
            password = c.optString("password"),
            updatedAt = c.optString("updatedAt").ifEmpty { null },
          )
        }
        vault.replaceStore(resolved.targetId, fresh)
      }

      val req = PortableSession.fromEntry(raw)
      // Hydrate cookies into the store's session.
      val cookiesJson = req.optJSONArray("cookies") ?: JSONArray()
      val cookieList = (0 until cookiesJson.length()).map { cookiesJson.getJSONObject(it) }
      cookiesSet += sessions.setCookies(resolved.targetId, cookieList)
      // Restore localStorage/sessionStorage.
      sessions.applyWebStorage(resolved.targetId, req.optJSONObject("webStorage")
        ?: PortableSession.emptyWeb())
      val p = req.optJSONObject("portability")
      if (p != null && p.optBoolean("mayNeedRebind")) mayNeedRebind++
    }

    // Replace mode removes local stores the backup doesn't reference.
    if (mode == Aposbak.Mode.REPLACE) {
      // Only store names are passed here; the ids of the archive entries are not.
      val incoming = archive.entries.map { it.getJSONObject("store").optString("name") }
      for (extra in PortableSession.extrasForReplace(incoming, localBefore)) {
        closeStore(extra.id) // before destroying its partition
        repo.delete(extra.id)
        vault.removeStore(extra.id)
        deleteProfile(extra.id)
        removed++
      }
    }

    // Runs after the store removals, so a group used only by removed stores no longer counts as in
    // use and can be deleted.
    importGroups(repo, archive.groups, mode == Aposbak.Mode.REPLACE)

    return Result(
      added = added, overwritten = overwritten, removed = removed,
      idMap = idMap, mayNeedRebind = mayNeedRebind, cookiesSet = cookiesSet,
    )
  }

  /**
   * Creates every archive group that doesn't exist yet (names compared
   * case-insensitively). Only a replace restore removes groups: a local group
   * goes when it is neither in the archive nor used by any store.
   */
  private fun importGroups(repo: StoreRepo, groups: JSONArray, replace: Boolean) {
    val incomingNames = mutableListOf<String>()
    for (i in 0 until groups.length()) {
      val n = when (val g = groups.opt(i)) {
        is JSONObject -> g.optString("name")
        is String -> g
        else -> ""
      }.trim()
      if (n.isEmpty()) continue
      incomingNames.add(n)
      if (repo.groups().none { it.name.trim().equals(n, ignoreCase = true) }) {
        try { repo.createGroup(n) } catch (_: Exception) {}
      }
    }
    if (!replace) return
    // Matching is done on trimmed, lowercased names. For example, archive " Work " keeps a local
    // group "work".
    val incomingLower = incomingNames.map { it.lowercase() }.toSet()
    val storeGroups = repo.list().map { it.group.trim().lowercase() }.toSet()
    for (g in repo.groups()) {
      val nl = g.name.trim().lowercase()
      // Groups in the archive or still used by a store stay.
      if (nl.isEmpty() || nl in incomingLower || nl in storeGroups) continue
      try { repo.removeGroup(g.id) } catch (_: Exception) {}
    }
  }
}
