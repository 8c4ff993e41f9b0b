/*
 * Holds one group record and converts it to and from JSON, with fromJson trimming text, capping
 * names at 40 characters and filling empty timestamps from the caller's time.
 */
package com.pelvovan.hub

import org.json.JSONObject

/** A single grouping entry. */
data class Group(
    val id: String,
    val name: String,
    val order: Int,
    val createdAt: String,
    val updatedAt: String,
) {
    /**
     * Writes the same five keys that fromJson reads.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("order", order)
        .put("createdAt", createdAt).put("updatedAt", updatedAt)

    /**
     * A JSON null name becomes an empty string rather than being read as text, and a name like "
     * Work  " becomes "Work".
     */
    companion object {
        /** Normalizes a raw group object; missing timestamps fall back to [now]. */
        fun fromJson(o: JSONObject, now: String): Group = Group(
            id = o.optString("id").trim(),
            name = (if (o.isNull("name")) "" else o.optString("name")).trim().take(GROUP_NAME_MAX),
            order = jsOrder(o.opt("order")),
            createdAt = o.optString("createdAt").ifEmpty { now },
            updatedAt = o.optString("updatedAt").ifEmpty { now },
        )
    }
}
