/*
 * The portable form of a store's session inside a backup entry: cookies as JSON objects, web
 * storage keyed by origin, credentials by app, and the portability flags. Also plans how an
 * archive entry lands on the local store list (overwrite by id or name, else add).
 */
package com.pelvovan.hub

import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object PortableSession {
    /** The origins of the sub-apps, e.g. "https://pos.venue.example". */
    val APP_ORIGINS: List<String> = HubApp.entries.map { it.url.trimEnd('/') }

    class Plan(val targetId: String, val action: String)

    fun emptyWeb(): JSONObject = JSONObject().put("localStorage", JSONObject()).put("sessionStorage", JSONObject())

    /** A "name=value; name2=value2" header read at [origin] as cookie objects. */
    fun fromCookieHeader(header: String?, origin: String): List<JSONObject> {
        if (header.isNullOrBlank()) return emptyList()
        val uri = URI(origin)
        return header.split(";").mapNotNull { part ->
            val eq = part.indexOf('=')
            val name = (if (eq < 0) part else part.substring(0, eq)).trim()
            if (name.isEmpty()) null
            else JSONObject().put("name", name).put("value", if (eq < 0) "" else part.substring(eq + 1).trim())
                .put("domain", uri.host).put("path", "/").put("secure", uri.scheme == "https")
        }
    }

    /** The URL and Set-Cookie string for CookieManager.setCookie, or null for an unusable cookie. */
    fun toSetCookie(c: JSONObject): Pair<String, String>? {
        val name = c.optString("name"); val domain = c.optString("domain").trimStart('.')
        if (name.isEmpty() || domain.isEmpty()) return null
        val path = c.optString("path").ifEmpty { "/" }
        val secure = c.optBoolean("secure", true)
        val url = (if (secure) "https://" else "http://") + domain + path
        return url to "$name=${c.optString("value")}; Path=$path" + (if (secure) "; Secure" else "")
    }

    /** Keeps only origin → {key: string} maps in both buckets. */
    fun normalizeWebStorage(ws: JSONObject?): JSONObject {
        val out = emptyWeb()
        for (bucket in listOf("localStorage", "sessionStorage")) {
            val src = ws?.optJSONObject(bucket) ?: continue
            for (origin in src.keys()) {
                val m = src.optJSONObject(origin) ?: continue
                val o = JSONObject()
                for (k in m.keys()) o.put(k, m.opt(k).toString())
                out.getJSONObject(bucket).put(origin, o)
            }
        }
        return out
    }

    /** Keeps app → {username, password[, updatedAt]} entries that carry a password. */
    fun normalizeCredentials(c: JSONObject?): JSONObject {
        val out = JSONObject()
        for (app in c?.keys() ?: return out) {
            val l = c.optJSONObject(app) ?: continue
            if (l.optString("password").isEmpty()) continue
            out.put(app, JSONObject().put("username", l.optString("username")).put("password", l.optString("password"))
                .apply { if (l.optString("updatedAt").isNotEmpty()) put("updatedAt", l.optString("updatedAt")) })
        }
        return out
    }

    private fun cookies(a: JSONArray?): JSONArray =
        JSONArray((0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }.filter { it.optString("name").isNotEmpty() })

    /** The portable session of one store; IndexedDB is not carried, so its presence may need a rebind. */
    fun from(cookies: JSONArray, webStorage: JSONObject?, creds: JSONObject?, indexedDbPresent: Boolean): JSONObject =
        JSONObject().put("cookies", cookies(cookies)).put("webStorage", normalizeWebStorage(webStorage))
            .put("credentials", normalizeCredentials(creds))
            .put("indexedDb", JSONObject().put("present", indexedDbPresent))
            .put("portability", JSONObject().put("mayNeedRebind", indexedDbPresent))

    /** The session part of an archive entry. */
    fun fromEntry(raw: JSONObject): JSONObject =
        from(raw.optJSONArray("cookies") ?: JSONArray(), raw.optJSONObject("webStorage"), raw.optJSONObject("credentials"),
            raw.optJSONObject("indexedDb")?.optBoolean("present") == true)
            .apply { raw.optJSONObject("portability")?.let { put("portability", it) } }

    /** True when an entry or portable session holds no cookies, web storage or credentials. */
    fun isEmpty(o: JSONObject): Boolean {
        val ws = normalizeWebStorage(o.optJSONObject("webStorage"))
        return cookies(o.optJSONArray("cookies")).length() == 0 &&
            ws.getJSONObject("localStorage").length() == 0 && ws.getJSONObject("sessionStorage").length() == 0 &&
            normalizeCredentials(o.optJSONObject("credentials")).length() == 0
    }

    private fun key(name: String) = name.trim().lowercase()

    /** A local store of the same name (case-insensitive) is overwritten; otherwise the entry is
     *  added under its own id, or a new one when a local store already holds that id. */
    fun planEntry(name: String, id: String, localBefore: List<Store>): Plan {
        localBefore.firstOrNull { key(it.name) == key(name) }?.let { return Plan(it.id, "overwrite") }
        return Plan(if (localBefore.any { it.id == id }) UUID.randomUUID().toString() else id, "add")
    }

    /** Local stores whose name is in none of the incoming names. */
    fun extrasForReplace(incomingNames: List<String>, localBefore: List<Store>): List<Store> {
        val names = incomingNames.map(::key).toSet()
        return localBefore.filter { key(it.name) !in names }
    }
}
