/*
 * Creates WireGuard key pairs as Base64 strings and turns Base64 text back into Key objects using
 * the WireGuard crypto library.
 */
package com.peldetor.android.wg

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair

/** WireGuard key minting and parsing; parse throws on a malformed key. */
object KeyGen {
    /** -> (privateKeyBase64, publicKeyBase64) */
    fun mint(): Pair<String, String> {
        val kp = KeyPair()
        return kp.privateKey.toBase64() to kp.publicKey.toBase64()
    }
    @Throws(KeyFormatException::class)
    fun parsePublicKey(b64: String): Key = Key.fromBase64(b64)
    /**
     * Decodes exactly like parsePublicKey; nothing here tells a private key from a public one.
     */
    @Throws(KeyFormatException::class)
    fun parsePrivateKey(b64: String): Key = Key.fromBase64(b64)
}
