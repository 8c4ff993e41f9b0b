/*
 * Helpers shared by store and group code: a group-name limit, an id pattern, a JavaScript-style
 * numeric coercion used when sorting by order, and a stable id derived from a group name.
 */
package com.pelvovan.hub

import java.security.MessageDigest
import kotlin.math.floor
import org.json.JSONObject

/** Max tab-group name length. */
const val GROUP_NAME_MAX = 40

/**
 * Accepts 8 to 64 characters, each an ASCII letter, digit or hyphen.
 */
internal val ID_RE = Regex("^[A-Za-z0-9-]{8,64}$")

/**
 * Mirror of JS Number() coercion followed by Math.floor for order sorting.
 * Non-numeric strings and other types coerce to NaN; non-finite values map to 0.
 */
internal fun jsOrder(v: Any?): Int {
    val n: Double = when (v) {
        null -> 0.0 // Number(null|undefined|"") === 0; Number("   ") === 0
        JSONObject.NULL -> 0.0
        is Number -> v.toDouble()
        is String -> if (v.isBlank()) 0.0
            else v.trim().toDoubleOrNull() ?: Double.NaN
        is Boolean -> if (v) 1.0 else 0.0
        else -> Double.NaN
    }
    // Worked values: "3.7" gives 3, -1.2 gives -2, and "abc" gives NaN and then 0. Kotlin's
    // Double.toInt clamps values beyond the Int range to Int.MIN_VALUE or Int.MAX_VALUE.
    return if (n.isFinite()) floor(n).toInt() else 0
}

/**
 * Deterministic id for a synthetic group view:
 *   "g-" + first 16 hex chars of sha256(name.trim().lowercase())
 */
fun derivedGroupId(name: String?): String {
    // null, "" and whitespace all hash the same key, and " Foo " and "foo" give the same id.
    val key = (name ?: "").trim().lowercase()
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(key.toByteArray(Charsets.UTF_8))
    val hex = digest.joinToString("") { "%02x".format(it) }
    // The 16 hex characters are the first 8 bytes of the digest.
    return "g-" + hex.substring(0, 16)
}

/** Current UTC time as ISO-8601 with fixed millisecond width, so text order matches time order. */
fun nowIso(): String = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now())
