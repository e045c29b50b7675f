/*
 * Turns facts about a connection's post-quantum key exchange into a PqcProof that pairs a
 * displayed Check with an optional strict-mode failure reason. The Check and the failure are
 * decided independently, so a strict failure can sit beside an INCONCLUSIVE Check, and no Check
 * built here is ever FAIL.
 */
package com.peldetor.android.verify

import com.peldetor.android.crypto.Pqc

object PqcProofs {
    /** PASS only for v2 with a PSK from finalize, a fresh handshake and an answered tunnel probe. */
    fun evaluate(
        version: Int,
        pskFromFinalize: Boolean,
        keygenFailed: Boolean,
        handshakeFresh: Boolean,
        probe: ProbeOutcome,
        strict: Boolean,
    ): PqcProof {
        val label = LeakReport.LABEL_PQC
        // Branches are tried top to bottom, so keygenFailed only picks the message when neither a
        // v2 nor a v1 PSK from finalize was reported.
        val check = when {
            version == Pqc.DERIVATION_V2 && pskFromFinalize && handshakeFresh -> when (probe) {
                ProbeOutcome.ANSWERED -> Check(label, Verdict.PASS, "Post-quantum (v2) active.")
                ProbeOutcome.NO_ANSWER -> inconclusive(label, "Post-quantum (v2) key confirmed by the handshake, but the tunnel didn't answer a test query.")
                ProbeOutcome.UNOBSERVABLE -> inconclusive(label, "Post-quantum (v2) key confirmed by the handshake; this device can't run the tunnel test.")
            }
            version == Pqc.DERIVATION_V2 && pskFromFinalize -> inconclusive(label, "Post-quantum (v2) key installed, but no new handshake confirmed it.")
            version == Pqc.DERIVATION_V1 && pskFromFinalize -> inconclusive(label, "Post-quantum v1 (older key exchange), not the current v2.")
            keygenFailed -> inconclusive(label, "Classical encryption: post-quantum keys couldn't be made on this device.")
            else -> inconclusive(label, "Classical encryption: post-quantum not negotiated.")
        }
        // Reports the first unmet condition in this order; an UNOBSERVABLE probe never fails, e.g.
        // v2, PSK from finalize, fresh handshake and UNOBSERVABLE give an INCONCLUSIVE Check with
        // a null failure.
        val failure = when {
            !strict -> null
            version != Pqc.DERIVATION_V2 -> "not a post-quantum v2 exchange"
            !pskFromFinalize -> "no post-quantum key from this connection"
            !handshakeFresh -> "no handshake for this connection"
            probe == ProbeOutcome.NO_ANSWER -> "the tunnel didn't answer a test query"
            else -> null
        }
        return PqcProof(check, failure)
    }

    private fun inconclusive(label: String, reason: String) =
        Check(label, Verdict.INCONCLUSIVE, reason)
}
