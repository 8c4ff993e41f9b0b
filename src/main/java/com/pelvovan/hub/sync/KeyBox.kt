/*
 * Declares paired byte-array encrypt and decrypt calls that return results directly.
 */
package com.pelvovan.hub.sync

/**
 * Caixa de chave opaca: cifra e decifra bytes. A API é síncrona.
 */
interface KeyBox {
    fun encrypt(plain: ByteArray): ByteArray
    fun decrypt(blob: ByteArray): ByteArray
}
