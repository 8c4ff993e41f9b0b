/*
 * Puts the newest deletion first by comparing deletedAt strings lexically; a missing value becomes
 * empty and sorts last.
 */
package com.pelvovan.hub.sync

import org.json.JSONObject

/** Más reciente primero (deletedAt desc). */
class DeletedAtDescending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) =
        b.optString("deletedAt").compareTo(a.optString("deletedAt"))
}
