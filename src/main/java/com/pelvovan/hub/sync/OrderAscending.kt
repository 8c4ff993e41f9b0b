/*
 * Sorts objects ascending by their order field as normalized by jsOrder, which also receives null
 * when the field is absent or JSON null.
 */
package com.pelvovan.hub.sync

import com.pelvovan.hub.jsOrder
import org.json.JSONObject

/** Orden ascendente por el campo `order`. */
class OrderAscending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) =
        jsOrder(a.optOrNull("order")).compareTo(jsOrder(b.optOrNull("order")))
}
