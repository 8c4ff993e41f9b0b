/*
 * Test-side "AndroidKeyStore" JCA provider: the device keystore is not on the JVM, so this keeps
 * the keys that KeystoreBox creates in memory, under the alias its KeyGenParameterSpec names.
 */
package com.pelvovan.hub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Once install() has added it, KeyStore.getInstance("AndroidKeyStore") and
 * KeyGenerator.getInstance("AES", "AndroidKeyStore") resolve to the classes below.
 */
class TestKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory keystore for tests") {
    init {
        // JCA looks up these class names and creates them by reflection, which is why Store and
        // Gen are nested classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Gen::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored. Keys come from the companion map that Gen writes into.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        /**
         * Only Key objects can be stored; raw key bytes and certificate entries throw.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Load and store do nothing, so the keys live only in the companion map for the rest of
         * the JVM run unless a test removes them.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Gen : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {}
        /**
         * Any spec other than KeyGenParameterSpec fails this cast with ClassCastException.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        /**
         * Needs a prior init with a spec, or the `!!` throws. A keySize of 256 gives 32 random
         * bytes. The key is stored under the spec's alias at once, replacing any earlier key of
         * that alias.
         */
        override fun engineGenerateKey(): SecretKey {
            val s = spec!!
            return SecretKeySpec(ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES").also { keys[s.keystoreAlias] = it }
        }
    }

    companion object {
        val keys = HashMap<String, Key>()
        /**
         * Checks by provider name, so repeated calls add at most one provider. addProvider appends
         * it at the lowest preference.
         */
        fun install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(TestKeyStore()) }
    }
}
