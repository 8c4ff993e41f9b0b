/*
 * Declares the contract for saved logins per store: replaceStore overwrites a store's whole login
 * map, and exportStore reads one back as a map from string keys to Login.
 */
package com.pelvovan.hub.sync

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

/**
 * The device's credential store: saved logins per store. [replaceStore] fully
 * replaces a store's logins.
 */
interface CredStore {
    /**
     * updatedAt is nullable, so a login may carry no update time.
     */
    data class Login(val username: String, val password: String, val updatedAt: String?)

    /**
     * The declared exceptions cover keystore, cipher, I/O and JSON failures, so Java callers must
     * handle them; exportStore declares none.
     */
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableEntryException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class, JSONException::class
    )
    fun replaceStore(storeId: String, logins: Map<String, Login>)
    fun exportStore(storeId: String): Map<String, Login>
}
