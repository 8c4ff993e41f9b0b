/*
 * Seals strings with AES-GCM under a caller-supplied key and authenticated AAD, opens them again,
 * derives keys from passwords with scrypt and fingerprints keys. seal and open are inverses: seal
 * emits "v1." plus Base64 of iv, tag and ciphertext, and open moves the tag back behind the
 * ciphertext where JCA expects it. Opening with a different AAD fails, which ties each blob to its
 * context.
 */
package com.pelvovan.hub.sync

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Criptografía de sync: AES-256-GCM, SHA-256, scrypt y Base64.
object SyncCrypto {
    private val rnd = SecureRandom() // CSPRNG

    private val b64E = Base64.getEncoder()
    /**
     * The MIME decoder also skips any other character outside the Base64 alphabet instead of
     * failing.
     */
    private val b64D = Base64.getMimeDecoder() // tolera saltos de línea
    fun random(n: Int): ByteArray { val b = ByteArray(n); rnd.nextBytes(b); return b }
    fun b64(b: ByteArray): String = b64E.encodeToString(b)
    fun unb64(s: String): ByteArray = b64D.decode(s)

    // keyId = 16 hex del SHA-256 de "pelvovan-hub-sync-key-id\0" seguido de la clave.
    fun keyIdOf(key: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").apply { update("pelvovan-hub-sync-key-id\u0000".toByteArray()); update(key) }.digest()
        // Each byte gives two hex digits, so the 16 characters are the first 8 bytes of the
        // digest.
        return d.joinToString("") { "%02x".format(it) }.substring(0, 16)
    }

    // AAD autenticado de cada sobre de credencial = "rid/appId/keyId": una cred copiada a otra appId o con
    // keyId reescrito no descifra (AES-GCM deniega con AAD distinto).
    fun credAad(rid: String, appId: String, keyId: String): String = "$rid/$appId/$keyId"

    // seal = "v1." + b64(iv[12] || tag[16] || ct). JCA deja el tag al final; en el formato v1 va delante.
    fun seal(key: ByteArray, plain: String, aad: String): String {
        // A fresh random IV for every call, since repeating an IV under the same key breaks GCM.
        val iv = random(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(aad.toByteArray())
        val ctTag = c.doFinal(plain.toByteArray()) // JCA standard: ct || tag (16)
        // With a 5-byte plaintext, doFinal returns 21 bytes: ct is bytes 0–4 and tag is bytes
        // 5–20, so the blob holds 12+16+5 = 33 bytes.
        val tag = ctTag.copyOfRange(ctTag.size - 16, ctTag.size)
        val ct = ctTag.copyOfRange(0, ctTag.size - 16)
        return "v1." + b64(iv + tag + ct)          // v1.b64(iv || tag || ct) — tag DELANTE (formato v1)
    }
    // AAD distinto / tag falso → doFinal lanza AEADBadTagException. Blob mal formado (sin "v1." o
    // demasiado corto) → BAD_DATA antes de descifrar.
    fun open(key: ByteArray, sealed: String?, aad: String): String {
        val s = sealed ?: ""
        val m = Regex("^v1\\.(.+)$", RegexOption.DOT_MATCHES_ALL).find(s) ?: throw SyncError("BAD_DATA")
        val blob = unb64(m.groupValues[1])
        // 28 bytes is exactly the size of the blob for an empty plaintext.
        if (blob.size < 28) throw SyncError("BAD_DATA") // 12 iv + 16 tag
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, blob.copyOfRange(0, 12)))
        c.updateAAD(aad.toByteArray())
        // BLOB v1 → JCA standard: ct || tag
        val ctTag = blob.copyOfRange(28, blob.size) + blob.copyOfRange(12, 28)
        // Decoded as UTF-8, matching the encoding seal used.
        return String(c.doFinal(ctTag))
    }

    // scrypt: normaliza (NFC) → UTF-8 → Scrypt.derive.
    fun scrypt(password: String, salt: ByteArray, n: Int, r: Int, p: Int, keyLen: Int): ByteArray =
        Scrypt.derive(Normalizer.normalize(password, Normalizer.Form.NFC).toByteArray(Charsets.UTF_8), salt, n, r, p, keyLen)
}
