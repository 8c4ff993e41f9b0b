/*
 * Shared constants and JSON helpers for the sync document: file names, format tags, id and
 * password limits, the synced fields, null-tolerant access, timestamp and number comparison,
 * JS-like truthiness and canonical serialization.
 */
package com.pelvovan.hub.sync

import org.json.JSONArray
import org.json.JSONObject

const val DOC_NAME = "pelvovan-hub-sync.json"
const val DOC_VERSION = 3
const val KEY_NAME = "pelvovan-hub-sync-key.json"
const val FORMAT = "pelvovan-hub-sync-v3"
const val FORMAT_V2 = "pelvovan-hub-sync"        // legacy
const val FORMAT_V3 = "pelvovan-hub-sync-v3"     // actual
const val KEY_FORMAT = "pelvovan-hub-sync-key"
const val FOLDER = "Pelvovan Hub Sync"

// Ids: 8–64 caracteres alfanuméricos o guiones.
internal val ID_RE = Regex("^[A-Za-z0-9-]{8,64}$")
const val MIN_PASSWORD = 8

val FIELDS = listOf("name", "group", "address", "phone", "avatarColor", "order")

fun JSONObject.opt2(k: String): Any? = if (has(k) && !isNull(k)) get(k) else null
fun ts(v: Any?): String = if (v == null || v == JSONObject.NULL || v == false) "" else v.toString()
/**
 * The comparison is lexical on strings, so maxTs("9", "10") returns "9", and null or false loses
 * to any non-empty value.
 */
fun maxTs(a: Any?, b: Any?): String = if (ts(a) > ts(b)) ts(a) else ts(b)
/**
 * 1 and 1.0 are equal because both compare as doubles; any non-number gives false.
 */
fun sameNum(a: Any?, b: Any?): Boolean = a is Number && b is Number && a.toDouble() == b.toDouble()
/**
 * null, JSON null, false, "" and numeric zero are falsy; the string "0" is truthy.
 */
fun truthy(v: Any?): Boolean = !(v == null || v == JSONObject.NULL || v == false || v == "" || (v is Number && v.toDouble() == 0.0))

fun JSONObject.objs(k: String): Map<String, JSONObject> {
    // A missing key gives an empty map; a member that is not an object maps to null.
    val o = optJSONObject(k) ?: return emptyMap()
    return o.keys().asSequence().associateWith { o.optJSONObject(it) }
}
/**
 * Null values are stored as JSON NULL so that the key stays present instead of being dropped by
 * put.
 */
fun mapToJson(m: Map<String, Any?>): JSONObject = JSONObject().also { j -> m.forEach { (k, v) -> j.put(k, v ?: JSONObject.NULL) } }

// JSON canónico: claves ordenadas, compacto.
fun canon(v: Any?): String = when {
    v == null || v == JSONObject.NULL -> "null"
    // Sorting the keys makes equal objects serialize identically, e.g. {"b":1,"a":2} becomes
    // {"a":2,"b":1}.
    v is JSONObject -> v.keys().asSequence().toList().sorted()
        .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canon(v.get(it)) }
    v is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canon(v.get(it)) }
    v is String -> JSONObject.quote(v)
    v is Boolean -> v.toString()
    v is Number -> JSONObject.numberToString(v)
    else -> JSONObject.quote(v.toString())
}
