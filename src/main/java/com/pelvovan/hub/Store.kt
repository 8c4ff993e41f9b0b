/*
 * Holds one store record and converts it to and from JSON; sanitized trims text and caps the
 * name and group at 40 characters, as StoreBook does for group names.
 */
package com.pelvovan.hub

import org.json.JSONObject

/** A single store entry; its group is referenced by name. avatarColor null = auto. */
data class Store(
    val id: String,
    val name: String,
    val group: String,
    val address: String,
    val phone: String,
    val avatarColor: String?,
    val createdAt: String,
    val updatedAt: String,
    val order: Int = 0,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("group", group)
        .put("address", address).put("phone", phone)
        .put("avatarColor", avatarColor ?: JSONObject.NULL).put("order", order)
        .put("createdAt", createdAt).put("updatedAt", updatedAt)

    fun sanitized(): Store = copy(
        name = name.trim().take(GROUP_NAME_MAX), group = group.trim().take(GROUP_NAME_MAX),
        address = address.trim(), phone = phone.trim(),
        avatarColor = avatarColor?.trim()?.ifEmpty { null },
    )

    companion object {
        private fun JSONObject.text(k: String) = if (isNull(k)) "" else optString(k)

        fun fromJson(o: JSONObject): Store = Store(
            id = o.text("id").trim(),
            name = o.text("name").trim(),
            group = o.text("group").trim(),
            address = o.text("address"),
            phone = o.text("phone"),
            avatarColor = o.text("avatarColor").ifEmpty { null },
            createdAt = o.text("createdAt"),
            updatedAt = o.text("updatedAt"),
            order = jsOrder(o.opt("order")),
        )
    }
}
