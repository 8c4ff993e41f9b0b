package com.pelvovan.hub.sync

import org.json.JSONObject

// ---- Errores con código ----
class SyncError(val code: String, msg: String? = null, val extras: JSONObject? = null) : Exception(msg ?: code)
