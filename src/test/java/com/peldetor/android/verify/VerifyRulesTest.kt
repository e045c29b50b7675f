/*
 * Table-driven checks of the verification rules, with no Android runtime. They cover
 * PqcProofs.evaluate across derivation version, PSK presence, key-generation failure, handshake
 * freshness and probe outcome, in strict and lenient mode. They also cover LeakReport's
 * protectedNow and anyFail, the exit-identity and IPv6 verdicts, and TunnelProbe's parsing of
 * resolver addresses and matching of DNS answers.
 */
package com.peldetor.android.verify

import com.peldetor.android.verify.ProbeOutcome.*
import com.peldetor.android.verify.Verdict.*
import org.junit.Assert.*
import org.junit.Test

class VerifyRulesTest {
    /**
     * One row: the six inputs to evaluate, the expected verdict, a substring the reason must
     * contain, and the strict failure expected only in strict mode.
     */
    private data class Case(
        val v: Int, val psk: Boolean, val keygenFailed: Boolean, val fresh: Boolean, val probe: ProbeOutcome,
        val verdict: Verdict, val reason: String, val strictFailure: String?,
    )

    @Test fun pqcProofChecksAndStrictFailures() {
        val notV2 = "not a post-quantum v2 exchange"
        val noPsk = "no post-quantum key from this connection"
        val noHs = "no handshake for this connection"
        for (c in listOf(
            Case(2, true, false, true, ANSWERED, PASS, "(v2) active", null),
            Case(2, true, false, true, NO_ANSWER, INCONCLUSIVE, "didn't answer", "the tunnel didn't answer a test query"),
            Case(2, true, false, true, UNOBSERVABLE, INCONCLUSIVE, "can't run the tunnel test", null),
            Case(2, true, false, false, ANSWERED, INCONCLUSIVE, "no new handshake", noHs),
            Case(2, true, false, false, NO_ANSWER, INCONCLUSIVE, "no new handshake", noHs),
            Case(2, false, false, false, NO_ANSWER, INCONCLUSIVE, "not negotiated", noPsk),
            Case(2, false, true, true, ANSWERED, INCONCLUSIVE, "couldn't be made", noPsk),
            Case(1, true, false, true, ANSWERED, INCONCLUSIVE, "v1 (older", notV2),
            Case(1, true, true, false, NO_ANSWER, INCONCLUSIVE, "v1 (older", notV2),
            Case(1, false, false, true, ANSWERED, INCONCLUSIVE, "not negotiated", notV2),
            Case(0, false, true, true, ANSWERED, INCONCLUSIVE, "couldn't be made", notV2),
            Case(0, false, false, true, ANSWERED, INCONCLUSIVE, "not negotiated", notV2),
            Case(3, true, false, true, ANSWERED, INCONCLUSIVE, "not negotiated", notV2),
        )) {
            for (strict in listOf(true, false)) {
                // Precedence read from the rows. Any version but 2, even 3 with a PSK and an
                // answer, fails strictly as notV2. For v2, a missing PSK gives noPsk, and a
                // key-generation failure changes only the reason. A stale handshake gives noHs
                // whatever the probe says. Then ANSWERED passes, NO_ANSWER fails strictly, and
                // UNOBSERVABLE stays inconclusive with no strict failure.
                val p = PqcProofs.evaluate(c.v, c.psk, c.keygenFailed, c.fresh, c.probe, strict)
                val at = "$c strict=$strict"
                assertEquals(at, LeakReport.LABEL_PQC to c.verdict, p.check.label to p.check.verdict)
                assertTrue("$at: ${p.check.reason}", p.check.reason.contains(c.reason))
                // In lenient mode strictFailure must be null for every row, even where the verdict
                // is INCONCLUSIVE.
                assertEquals(at, if (strict) c.strictFailure else null, p.strictFailure)
            }
        }
    }

    @Test fun reportIsProtectedOnlyWhenIpAndDnsPassAndNothingFails() {
        // Addresses and reasons are empty because only the labels and verdicts decide the two
        // flags.
        fun r(vararg v: Pair<String, Verdict>) = LeakReport("", "", v.map { Check(it.first, it.second, "") })
        val ip = LeakReport.LABEL_IP; val dns = LeakReport.LABEL_DNS; val v6 = LeakReport.LABEL_IPV6
        // From the table: an empty report counts as protected. IP and DNS must both be PASS.
        // INCONCLUSIVE on the other known labels is allowed, but an unknown label, even
        // INCONCLUSIVE, removes protection. Any FAIL sets anyFail and clears protectedNow.
        val ks = LeakReport.LABEL_KILLSWITCH; val pqc = LeakReport.LABEL_PQC; val id = LeakReport.LABEL_EXIT_ID
        // report -> (protectedNow, anyFail)
        for ((rep, want) in listOf(
            r() to (true to false),
            r(ip to PASS, dns to PASS, v6 to INCONCLUSIVE, ks to INCONCLUSIVE, pqc to INCONCLUSIVE, id to INCONCLUSIVE) to (true to false),
            r(ip to PASS, dns to INCONCLUSIVE) to (false to false),
            r(ip to INCONCLUSIVE, dns to PASS) to (false to false),
            r(ip to PASS, dns to FAIL) to (false to true),
            r(ip to PASS, dns to PASS, v6 to FAIL) to (false to true),
            r(ip to PASS, dns to PASS, "Other" to INCONCLUSIVE) to (false to false),
        )) assertEquals(rep.toString(), want, rep.protectedNow to rep.anyFail)
    }

    @Test fun exitIdentityAndIpv6Verdicts() {
        // A positive version passes and names itself in the reason, as "(v3)"; zero and negative
        // versions are inconclusive.
        assertEquals(PASS, LeakCheck.exitIdentityCheck(3).verdict)
        assertTrue(LeakCheck.exitIdentityCheck(3).reason.contains("(v3)"))
        assertEquals(INCONCLUSIVE, LeakCheck.exitIdentityCheck(0).verdict)
        assertEquals(INCONCLUSIVE, LeakCheck.exitIdentityCheck(-1).verdict)
        // The loop covers every Ipv6Probe value, so only REACHED may ever be FAIL, and any added
        // value must stay INCONCLUSIVE.
        for (o in Ipv6Probe.values()) {
            val c = ipv6Verdict(o)
            assertEquals("$o", LeakReport.LABEL_IPV6 to if (o == Ipv6Probe.REACHED) FAIL else INCONCLUSIVE, c.label to c.verdict)
        }
    }

    @Test fun resolverAddressTakesTheFirstIpv4() {
        assertArrayEquals(byteArrayOf(100, 64, 0, 1), TunnelProbe.resolverAddress("100.64.0.1"))
        // Spaces are trimmed and only the first comma-separated entry is used; 255 is cast because
        // Kotlin bytes are signed.
        assertArrayEquals(byteArrayOf(10, 0, 0, 255.toByte()), TunnelProbe.resolverAddress(" 10.0.0.255 , 8.8.8.8"))
        // Rejected: empty, octets over 255, three or five parts, an IPv6 first entry even when an
        // IPv4 follows, letters, and a four-digit octet.
        for (bad in listOf("", "256.1.1.1", "1.2.3.300", "1.2.3", "1.2.3.4.5", "fd00::1, 1.1.1.1", "a.b.c.d", "1234.1.1.1")) {
            assertNull(bad, TunnelProbe.resolverAddress(bad))
        }
    }

    @Test fun onlyAReplyWithTheSameIdAndQrBitIsAnAnswer() {
        val id = 0xBEEF
        val q = TunnelProbe.query(id)
        // The query begins with the 16-bit id in big-endian order, then the DNS flags byte 0x01,
        // which is recursion desired with QR clear.
        assertEquals(listOf(0xBE, 0xEF, 0x01), q.take(3).map { it.toInt() and 0xFF })
        // A reply is simulated by setting the QR bit, 0x80, in that same flags byte.
        val reply = q.copyOf().also { it[2] = (it[2].toInt() or 0x80).toByte() }
        assertTrue(TunnelProbe.isAnswer(reply, reply.size, id))
        // The length argument bounds the check: 12 bytes, a DNS header, is enough, and 11 is not.
        assertTrue(TunnelProbe.isAnswer(reply, 12, id))
        assertFalse(TunnelProbe.isAnswer(reply, 11, id)) // shorter than a header
        assertFalse(TunnelProbe.isAnswer(q, q.size, id)) // own query, QR bit clear
        // Ids that differ only in the low byte, then only in the high byte, are both rejected, so
        // both id bytes are compared.
        assertFalse(TunnelProbe.isAnswer(reply, reply.size, 0xBEEE))
        assertFalse(TunnelProbe.isAnswer(reply, reply.size, 0xBFEF))
    }
}
