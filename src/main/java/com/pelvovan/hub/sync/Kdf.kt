/*
 * Holds fixed cost parameters and the derived key length as compile-time constants.
 */
package com.pelvovan.hub.sync

/**
 * Parâmetros de custo do KDF (N, r, p) e tamanho da chave derivada em bytes.
 */
object Kdf {
    const val N = 131072
    const val R = 8
    const val P = 1
    const val KEY_LEN = 32
}
