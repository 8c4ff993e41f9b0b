/*
 * The seam through which a store's cookies and web storage are read for a backup and written back
 * on restore. Noop reads nothing and writes nothing.
 */
package com.pelvovan.hub

import org.json.JSONObject

interface SessionIo {
    fun collectCookies(storeId: String): List<JSONObject>
    /** Returns how many cookies were set. */
    fun setCookies(storeId: String, cookies: List<JSONObject>): Int
    /** {"localStorage":{origin:{k:v}},"sessionStorage":{...}} */
    fun collectWebStorage(storeId: String): JSONObject
    fun applyWebStorage(storeId: String, webStorage: JSONObject)

    object Noop : SessionIo {
        override fun collectCookies(storeId: String): List<JSONObject> = emptyList()
        override fun setCookies(storeId: String, cookies: List<JSONObject>): Int = 0
        override fun collectWebStorage(storeId: String): JSONObject = PortableSession.emptyWeb()
        override fun applyWebStorage(storeId: String, webStorage: JSONObject) {}
    }
}
