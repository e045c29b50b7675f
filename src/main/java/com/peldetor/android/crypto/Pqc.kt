/*
 * Generates ML-KEM-768 keypairs, encapsulates against a peer's key and decapsulates the peer's
 * ciphertext, then turns the resulting shared secrets into a 32-byte WireGuard pre-shared key.
 * Before anything is decapsulated, a response goes through checkOffer to confirm its PQ fields
 * agree with each other. resolveDerivation then picks classical, v1 or v2, and that choice decides
 * whether derivePsk or derivePskV2 runs. Both derivations share hkdfSha256; v2 also salts it with
 * a SHA-256 of Context.canonical. Keys, ciphertexts and PSKs cross the wire as unwrapped base64,
 * and every rejection surfaces as PqcException or its PqcDerivationException subclass.
 */
package com.peldetor.android.crypto

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

/**
 * Post-quantum pre-shared key derivation (ML-KEM-768).
 *
 * Two derivations are supported:
 *  - **v1**: `HKDF-SHA256(ss1 ‖ ss2, info = "standvpn-pqc-wg-psk-v1")`,
 *    which binds the secrets and nothing else.
 *  - **v2**: the same HKDF, but salted with
 *    `SHA-256("standvpn-pqc-wg-psk-v2"-prefixed context)`, where the
 *    context binds the four ML-KEM-768 transcript values, both WireGuard
 *    public keys and the device id.
 *
 * Uses BouncyCastle for ML-KEM-768.
 *
 * Wire compatibility:
 *   - Encapsulation key: raw bytes (1184 bytes), base64-encoded for transport
 *   - Ciphertext: raw bytes (1088 bytes), base64-encoded
 *   - Derived PSK: raw 32 bytes, base64-encoded
 */
object Pqc {

    /**
     * These are the ML-KEM-768 wire sizes, and every input is checked against them before it
     * reaches BouncyCastle or the v2 context.
     */
    const val ENCAP_KEY_SIZE = 1184
    const val CIPHERTEXT_SIZE = 1088
    const val SHARED_SECRET_SIZE = 32
    const val PSK_SIZE = 32

    /**
     * Both ends must use these exact strings. HKDF_INFO_V2 is also the prefix of the v2 context,
     * so editing it changes CONTEXT_SIZE and every v2 PSK.
     */
    private const val HKDF_INFO = "standvpn-pqc-wg-psk-v1"
    private const val HKDF_INFO_V2 = "standvpn-pqc-wg-psk-v2"

    /** Classical derivation, no ML-KEM involved. */
    const val DERIVATION_CLASSICAL = 0

    /** Hybrid PSK via HKDF, no transcript salt. */
    const val DERIVATION_V1 = 1

    /** Post-quantum v2 hybrid PSK with the binder salt. */
    const val DERIVATION_V2 = 2

    /** Lengths of the v2 context fields. */
    const val WG_KEY_SIZE = 32
    const val DEVICE_ID_SIZE = 16

    /**
     * The v2 derivation context: the transcript both ends hold, in a fixed
     * order. [deviceId] is the already-decoded 16 raw bytes of the canonical
     * device UUID (see [rawUuid]).
     */
    data class Context(
        val ekClient: ByteArray,
        val ekAgent: ByteArray,
        val ct1: ByteArray,
        val ct2: ByteArray,
        val wgPubClient: ByteArray,
        val wgPubAgent: ByteArray,
        val deviceId: ByteArray,
    ) {
        /**
         * Fixed-order, fixed-size encoding — no lengths needed. The bytes
         * must match the agent's context builder bit-for-bit.
         */
        fun canonical(): ByteArray {
            // There are no length prefixes, so one short field would shift every later field; each
            // field is therefore rejected by name before anything is written.
            fun check(name: String, b: ByteArray, want: Int) {
                if (b.size != want) {
                    throw PqcException("pqc context: $name is ${b.size} bytes, want $want")
                }
            }
            check("ek_client", ekClient, ENCAP_KEY_SIZE)
            check("ek_agent", ekAgent, ENCAP_KEY_SIZE)
            check("ct_agent_to_client", ct1, CIPHERTEXT_SIZE)
            check("ct_client_to_agent", ct2, CIPHERTEXT_SIZE)
            check("wg_pub_client", wgPubClient, WG_KEY_SIZE)
            check("wg_pub_agent", wgPubAgent, WG_KEY_SIZE)
            check("device_id", deviceId, DEVICE_ID_SIZE)
            // The stream is presized to the exact final length, so building the context never
            // reallocates.
            val out = ByteArrayOutputStream(
                HKDF_INFO_V2.length +
                    ENCAP_KEY_SIZE * 2 + CIPHERTEXT_SIZE * 2 +
                    WG_KEY_SIZE * 2 + DEVICE_ID_SIZE,
            )
            // The prefix is ASCII, so its byte count equals HKDF_INFO_V2.length, which is what
            // CONTEXT_SIZE assumes.
            out.write(HKDF_INFO_V2.toByteArray(Charsets.US_ASCII))
            // Order is ek_client, ek_agent, ct1 (agent to client), ct2 (client to agent), both
            // WireGuard keys, then the device id. Reordering any of them changes the salt and
            // breaks agreement with the agent.
            out.write(ekClient)
            out.write(ekAgent)
            out.write(ct1)
            out.write(ct2)
            out.write(wgPubClient)
            out.write(wgPubAgent)
            out.write(deviceId)
            val bytes = out.toByteArray()
            // This independently confirms the sum of the field sizes matches the declared
            // constant.
            if (bytes.size != CONTEXT_SIZE) {
                throw PqcException("pqc context: built ${bytes.size} bytes, want $CONTEXT_SIZE")
            }
            return bytes
        }
    }

    /**
     * Worked value: 22 prefix bytes + 2 × 1184 + 2 × 1088 + 2 × 32 + 16 = 4646 bytes.
     */
    const val CONTEXT_SIZE =
        HKDF_INFO_V2.length + ENCAP_KEY_SIZE * 2 + CIPHERTEXT_SIZE * 2 +
            WG_KEY_SIZE * 2 + DEVICE_ID_SIZE

    /** A fresh ML-KEM-768 keypair. */
    class KeyPair internal constructor(
        internal val priv: MLKEMPrivateKeyParameters,
        val encapKey: ByteArray,
    ) {
        /**
         * NO_WRAP keeps the 1184-byte key on one line, with no embedded newlines, for transport.
         */
        fun encapKeyBase64(): String = b64(encapKey)

        /**
         * Decapsulate a 1088-byte ciphertext against our secret key to recover
         * the 32-byte shared secret. Throws [PqcException] on a wrong-sized
         * ciphertext or any failure inside [MLKEMExtractor].
         */
        fun decapsulate(ciphertext: ByteArray): ByteArray {
            // The size is checked before the extractor sees the ciphertext, so a truncated
            // transport field fails with a clear message.
            if (ciphertext.size != CIPHERTEXT_SIZE) {
                throw PqcException(
                    "invalid ciphertext size: expected $CIPHERTEXT_SIZE, got ${ciphertext.size}",
                )
            }
            // Any Throwable from the extractor is wrapped, so callers only need to handle
            // PqcException.
            return try {
                MLKEMExtractor(priv).extractSecret(ciphertext)
            } catch (t: Throwable) {
                throw PqcException("ML-KEM decapsulation failed", t)
            }
        }
    }

    /**
     * Generate a fresh ML-KEM-768 keypair using a new [SecureRandom].
     * Returns a [KeyPair] containing the private key handle and the
     * encapsulation (public) key bytes.
     */
    fun generateKeyPair(): KeyPair {
        val gen = MLKEMKeyPairGenerator()
        // A new SecureRandom is created per call, and no keypair state is kept between calls.
        gen.init(MLKEMKeyGenerationParameters(SecureRandom(), MLKEMParameters.ml_kem_768))
        val kp = gen.generateKeyPair()
        val pub = kp.public as MLKEMPublicKeyParameters
        val priv = kp.private as MLKEMPrivateKeyParameters
        val ek = pub.encoded
        // This guards the encoded key length that the wire format depends on. It throws
        // IllegalStateException, not PqcException.
        if (ek.size != ENCAP_KEY_SIZE) {
            throw IllegalStateException("unexpected encap key size ${ek.size}")
        }
        return KeyPair(priv, ek)
    }

    /**
     * Encapsulate against an exit's public key.
     * Returns (sharedSecret, ciphertext) where sharedSecret is the 32-byte
     * ML-KEM shared secret and ciphertext is the 1088-byte encapsulation.
     *
     * Throws [PqcException] if the input is the wrong size or if BC's
     * ML-KEM primitive fails internally.
     */
    fun encapsulate(peerEncapKey: ByteArray): Pair<ByteArray, ByteArray> {
        if (peerEncapKey.size != ENCAP_KEY_SIZE) {
            throw PqcException(
                "invalid encap key size: expected $ENCAP_KEY_SIZE, got ${peerEncapKey.size}",
            )
        }
        return try {
            // The key parameters are built inside the try, so a malformed peer key is reported as
            // PqcException rather than a library exception.
            val pub = MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_768, peerEncapKey)
            val gen = MLKEMGenerator(SecureRandom())
            val enc = gen.generateEncapsulated(pub)
            // The first element is the secret kept for derivation; the second is the ciphertext
            // sent to the peer.
            Pair(enc.secret, enc.encapsulation)
        } catch (t: Throwable) {
            throw PqcException("ML-KEM encapsulation rejected the peer key", t)
        }
    }

    /**
     * Derive the v1 PSK from two 32-byte shared secrets.
     * Uses HKDF-SHA256 with a fixed info string for domain separation.
     *
     * Order of IKM (input keying material) is canonical: the smaller secret
     * (unsigned byte order) comes first, regardless of who initiated. This
     * must match the agent side.
     */
    fun derivePsk(ss1: ByteArray, ss2: ByteArray): ByteArray {
        // require throws IllegalArgumentException here, while derivePskV2 throws PqcException for
        // the same condition.
        require(ss1.size == SHARED_SECRET_SIZE && ss2.size == SHARED_SECRET_SIZE) {
            "invalid shared secret sizes: ${ss1.size}, ${ss2.size}"
        }
        // Canonical order: smaller first.
        var first = ss1
        var second = ss2
        // This is an unsigned lexicographic comparison, so both sides sort the same way whichever
        // one initiated. Example: ss1[0]=0x80 and ss2[0]=0x7f compare as 128 > 127, so they swap,
        // even though signed bytes would compare -128 < 127. Identical secrets never swap, which
        // is harmless because the order makes no difference then.
        for (i in 0 until SHARED_SECRET_SIZE) {
            val a = ss1[i].toInt() and 0xff
            val b = ss2[i].toInt() and 0xff
            if (a < b) break
            if (a > b) {
                first = ss2
                second = ss1
                break
            }
        }
        // The 64-byte IKM is the smaller secret followed by the larger.
        val ikm = first + second
        // Bind to the info string; no salt.
        return hkdfSha256(ikm, null, HKDF_INFO.toByteArray(), PSK_SIZE)
    }

    /**
     * Derive the v2 PQ-PSK.
     *
     * Same HKDF as [derivePsk], but IKM is **directional**, not
     * sorted: `ss_agent→client ‖ ss_client→agent`. The PSK is further bound
     * to the transcript through `SHA-256` of the [Context]'s canonical
     * encoding used as the HKDF salt.
     */
    fun derivePskV2(
        ctx: Context,
        ssAgentToClient: ByteArray,
        ssClientToAgent: ByteArray,
    ): ByteArray {
        // The IKM is directional, not sorted. Swapping the two arguments yields a different PSK,
        // so each end must place the agent-to-client secret first.
        if (ssAgentToClient.size != SHARED_SECRET_SIZE || ssClientToAgent.size != SHARED_SECRET_SIZE) {
            throw PqcException(
                "invalid shared secret sizes: ${ssAgentToClient.size}, ${ssClientToAgent.size}",
            )
        }
        // canonical() throws on any mis-sized field before hashing; the 32-byte digest becomes the
        // HKDF salt.
        val salt = MessageDigest.getInstance("SHA-256").digest(ctx.canonical())
        return hkdfSha256(
            ssAgentToClient + ssClientToAgent,
            salt,
            HKDF_INFO_V2.toByteArray(Charsets.US_ASCII),
            PSK_SIZE,
        )
    }

    /**
     * Validate that a response's PQ fields agree with whether a PQ exchange
     * is offered, before anything is decapsulated.
     *
     * Without a PQ exchange, no ciphertext, agent key or version may be set;
     * with one, both the ciphertext and the agent key must be present.
     */
    fun checkOffer(
        requiresFinalize: Boolean,
        ciphertext1: String,
        agentEncapKey: String,
        version: Int,
    ) {
        // With no PQ exchange, every PQ field must be at its empty default: both strings empty and
        // version DERIVATION_CLASSICAL.
        if (!requiresFinalize) {
            if (ciphertext1.isNotEmpty() || agentEncapKey.isNotEmpty() || version != DERIVATION_CLASSICAL) {
                throw PqcDerivationException(
                    DerivationRejection.CONTRADICTORY_OFFER,
                    "response carries PQ fields without a PQ exchange",
                )
            }
            return
        }
        // Only presence is checked here. Lengths are enforced later by decapsulate and
        // Context.canonical.
        if (ciphertext1.isEmpty() || agentEncapKey.isEmpty()) {
            throw PqcDerivationException(
                DerivationRejection.PARTIAL_OFFER,
                "PQ exchange offered with a missing field",
            )
        }
    }

    /**
     * Decide which derivation a response commits us to.
     *
     * The response names the derivation it computed; a version this client
     * does not implement is refused rather than degraded.
     *
     * [requirePqc] makes a missing PQ offer, or a v1 offer, a failure instead
     * of a classical or v1 tunnel.
     */
    fun resolveDerivation(
        responseVersion: Int,
        pqOffered: Boolean,
        requirePqc: Boolean,
    ): Int {
        // With no offer, the result is NOT_OFFERED if requirePqc is set, otherwise classical.
        if (!pqOffered) {
            if (requirePqc) {
                throw PqcDerivationException(
                    DerivationRejection.NOT_OFFERED,
                    "exit did not offer post-quantum key exchange and this build requires it",
                )
            }
            return DERIVATION_CLASSICAL
        }
        // A PQ offer without a version means v1.
        val version = if (responseVersion == DERIVATION_CLASSICAL) DERIVATION_V1 else responseVersion
        return when (version) {
            DERIVATION_V2 -> DERIVATION_V2
            DERIVATION_V1 -> {
                // v1 does not bind the transcript, so a build that requires
                // PQC refuses it.
                if (requirePqc) {
                    throw PqcDerivationException(
                        DerivationRejection.DOWNGRADED,
                        "exit downgraded the PQC derivation to v$version; this build requires v2",
                    )
                }
                DERIVATION_V1
            }
            else -> throw PqcDerivationException(
                DerivationRejection.UNKNOWN_VERSION,
                "exit committed to an unknown PQC derivation version v$responseVersion",
            )
        }
    }

    /**
     * Parse the canonical device-UUID string into the 16 bytes fed to the v2
     * context.
     */
    fun rawUuid(s: String): ByteArray {
        // Every hyphen is removed wherever it sits, and only the remaining 32 characters are
        // counted. A canonical 36-character UUID qualifies, as does bare 32-digit hex.
        val hex = s.replace("-", "")
        if (hex.length != DEVICE_ID_SIZE * 2) throw PqcException("device_id is not a canonical uuid")
        // Each pair of hex digits becomes one byte, high digit first. A non-hex pair raises
        // NumberFormatException from toInt rather than PqcException.
        return ByteArray(DEVICE_ID_SIZE) { i ->
            hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
    }

    /**
     * This runs HKDF extract-then-expand over SHA-256. A null salt is what v1 passes, and length
     * may not exceed the HKDF-SHA256 limit of 255 × 32 bytes; every caller in this file asks for
     * 32.
     */
    fun hkdfSha256(
        ikm: ByteArray,
        salt: ByteArray?,
        info: ByteArray,
        length: Int,
    ): ByteArray {
        val out = ByteArray(length)
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, info))
        gen.generateBytes(out, 0, length)
        return out
    }

    /**
     * NO_WRAP matches the single-line wire form. Android's Base64.decode throws
     * IllegalArgumentException on malformed input.
     */
    fun decodeBase64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
    fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
}
