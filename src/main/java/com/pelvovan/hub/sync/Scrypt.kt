/*
 * scrypt key derivation over Bouncy Castle's implementation.
 */
package com.pelvovan.hub.sync

import org.bouncycastle.crypto.generators.SCrypt

object Scrypt {
    fun derive(password: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, keyLen: Int): ByteArray =
        SCrypt.generate(password, salt, n, r, p, keyLen)
}
