/*
 * Tests Pqc: the KEM round trip, the v1 and v2 PSK derivations, the size check on every input, and
 * the rules that decide whether a PQC offer is well formed and which derivation version applies.
 * Expected PSKs are rebuilt by hand with hkdfSha256, which pins down the label, salt and order of
 * the secrets. outcome folds a PqcDerivationException into its rejection, so the table tests
 * compare accepted values and refusals in one column.
 */
package com.peldetor.android.crypto

import com.peldetor.android.crypto.DerivationRejection.*
import java.security.MessageDigest
import java.security.SecureRandom
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class PqcTest {
    private fun rnd(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
    /**
     * Field order is fixed: two encapsulation keys, two ciphertexts, two 32-byte values and one
     * 16-byte value.
     */
    private fun ctx(f: List<ByteArray>) = Pqc.Context(f[0], f[1], f[2], f[3], f[4], f[5], f[6])
    /**
     * Expected size of each Context field, in the same order.
     */
    private val sizes = listOf(1184, 1184, 1088, 1088, 32, 32, 16)

    /** The value, or the rejection kind of a [PqcDerivationException]. */
    private fun outcome(block: () -> Any): Any =
        try { block() } catch (e: PqcDerivationException) { e.rejection }

    @Test fun exchangeBothWaysAgreesAndPsksFollowTheirRules() {
        val client = Pqc.generateKeyPair()
        val agent = Pqc.generateKeyPair()
        // Each side encapsulates to the other's key, so there are two independent shared secrets.
        val (ss1Agent, ct1) = Pqc.encapsulate(client.encapKey)
        val (ss2, ct2) = Pqc.encapsulate(agent.encapKey)
        val ss1 = client.decapsulate(ct1)
        assertArrayEquals(ss1Agent, ss1)
        assertArrayEquals(ss2, agent.decapsulate(ct2))

        // v1: the unsigned-smaller secret goes first, whichever way round they are passed.
        val lo = ByteArray(32) { 0x7f }
        // 0x80 is negative as a signed byte but larger than 0x7f unsigned, so this pair catches a
        // signed comparison.
        val hi = ByteArray(32) { 0x80.toByte() }
        val v1 = Pqc.hkdfSha256(lo + hi, null, "standvpn-pqc-wg-psk-v1".toByteArray(), 32)
        assertArrayEquals(v1, Pqc.derivePsk(hi, lo))
        assertArrayEquals(v1, Pqc.derivePsk(lo, hi))
        // Order independence holds for real secrets too.
        assertArrayEquals(Pqc.derivePsk(ss1, ss2), Pqc.derivePsk(ss2, ss1))

        // v2: directional IKM, salted with SHA-256 of the fixed-order transcript.
        val f = listOf(client.encapKey, agent.encapKey, ct1, ct2, rnd(32), rnd(32), rnd(16))
        val canon = ctx(f).canonical()
        // canonical is the v2 label followed by the seven fields joined in order, with no length
        // prefixes.
        assertArrayEquals("standvpn-pqc-wg-psk-v2".toByteArray() + f.reduce { a, b -> a + b }, canon)
        val v2 = Pqc.derivePskV2(ctx(f), ss1, ss2)
        val salt = MessageDigest.getInstance("SHA-256").digest(canon)
        assertArrayEquals(Pqc.hkdfSha256(ss1 + ss2, salt, "standvpn-pqc-wg-psk-v2".toByteArray(), 32), v2)
        // Unlike v1, swapping the secrets changes the v2 PSK.
        assertFalse(v2.contentEquals(Pqc.derivePskV2(ctx(f), ss2, ss1)))
        for (i in f.indices) {
            // Each field in turn gets its first byte raised by one; every such change must alter
            // the PSK.
            val g = f.toMutableList().also { it[i] = f[i].copyOf().apply { this[0] = (this[0] + 1).toByte() } }
            assertFalse("field $i", v2.contentEquals(Pqc.derivePskV2(ctx(g), ss1, ss2)))
        }
    }

    @Test fun contextRefusesEachMisSizedField() {
        for (i in sizes.indices) for (n in listOf(sizes[i] - 1, sizes[i] + 1)) {
            // All fields at their proper size except field i, which is one byte short or one byte
            // long.
            val f = sizes.mapIndexed { j, s -> ByteArray(if (j == i) n else s) }
            assertThrows("field $i size $n", PqcException::class.java) { ctx(f).canonical() }
        }
    }

    @Test fun wrongSizedKemInputsArePqcExceptions() {
        val kp = Pqc.generateKeyPair()
        // Ciphertexts other than 1088 bytes and keys other than 1184 bytes are refused with
        // PqcException.
        for (n in listOf(0, 1087, 1089)) assertThrows(PqcException::class.java) { kp.decapsulate(ByteArray(n)) }
        for (n in listOf(0, 1183, 1185)) assertThrows(PqcException::class.java) { Pqc.encapsulate(ByteArray(n)) }
    }

    @Test fun checkOfferRefusesContradictoryAndPartialOffers() {
        val cases = listOf(
            listOf(false, "", "", 0) to Unit,
            listOf(false, "c", "", 0) to CONTRADICTORY_OFFER,
            listOf(false, "", "k", 0) to CONTRADICTORY_OFFER,
            listOf(false, "", "", 2) to CONTRADICTORY_OFFER,
            listOf(true, "c", "k", 2) to Unit,
            listOf(true, "", "k", 2) to PARTIAL_OFFER,
            listOf(true, "c", "", 0) to PARTIAL_OFFER,
        )
        // Without an offer both strings must be empty and the int zero, else CONTRADICTORY_OFFER;
        // with an offer an empty string gives PARTIAL_OFFER; Unit means accepted.
        for ((a, want) in cases) {
            assertEquals("$a", want, outcome { Pqc.checkOffer(a[0] as Boolean, a[1] as String, a[2] as String, a[3] as Int) })
        }
    }

    @Test fun resolveDerivationPicksOrRefuses() {
        // (response version, offered, requirePqc) to result
        val cases = listOf(
            Triple(0, false, false) to 0, Triple(0, false, true) to NOT_OFFERED,
            Triple(0, true, false) to 1, Triple(1, true, false) to 1,
            Triple(0, true, true) to DOWNGRADED, Triple(1, true, true) to DOWNGRADED,
            Triple(2, true, false) to 2, Triple(2, true, true) to 2,
            Triple(3, true, false) to UNKNOWN_VERSION, Triple(-1, true, true) to UNKNOWN_VERSION,
        )
        // Without an offer the result is 0, or NOT_OFFERED if PQC is required; with an offer,
        // versions 0 and 1 resolve to 1 unless PQC is required (DOWNGRADED); 2 resolves to 2
        // either way; 3 and -1 are UNKNOWN_VERSION.
        for ((a, want) in cases) assertEquals("$a", want, outcome { Pqc.resolveDerivation(a.first, a.second, a.third) })
    }

    @Test fun rawUuidParsesCanonicalAndBareHexOnly() {
        // Byte i is i times 0x11, running 00, 11 up to ff, matching both spellings below.
        val want = ByteArray(16) { (it * 0x11).toByte() }
        assertArrayEquals(want, Pqc.rawUuid("00112233-4455-6677-8899-aabbccddeeff"))
        assertArrayEquals(want, Pqc.rawUuid("00112233445566778899AABBCCDDEEFF"))
        // An empty string, one hex digit short and one byte too long are all refused.
        for (s in listOf("", "00112233-4455-6677-8899-aabbccddeef", "00112233-4455-6677-8899-aabbccddeeff00")) {
            assertThrows(s, PqcException::class.java) { Pqc.rawUuid(s) }
        }
    }
}
