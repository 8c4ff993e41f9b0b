/*
 * Single-method access-token supplier; failures are declared as SyncError.
 */
package com.pelvovan.hub.sync

// Proveedor del token de acceso.
fun interface TokenSource {
    @Throws(SyncError::class)
    fun token(refresh: Boolean): String
}
