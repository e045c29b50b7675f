/*
 * Holds one run's checks and derives two flags from them once, at construction.
 */
package com.peldetor.android.verify

data class LeakReport(
    val exitIp: String,
    val exitCountry: String,
    val checks: List<Check>,
) {
    val anyFail = checks.any { it.verdict == Verdict.FAIL }

    /** Protected when no check FAILs and every check other than IPv6, kill switch,
     *  post-quantum and exit identity PASSes. */
    val protectedNow =
        !anyFail && checks
            .filter {
                // Only IP and DNS must PASS. For example, IP PASS, DNS PASS and IPv6 INCONCLUSIVE
                // gives true, while an IPv6 FAIL sets `anyFail`. An empty list gives true.
                it.label != LABEL_IPV6 && it.label != LABEL_KILLSWITCH &&
                    it.label != LABEL_PQC && it.label != LABEL_EXIT_ID
            }
            .all { it.verdict == Verdict.PASS }

    companion object {
        // Check labels
        const val LABEL_IP = "IP address"
        const val LABEL_DNS = "DNS"
        const val LABEL_KILLSWITCH = "Kill switch"
        const val LABEL_IPV6 = "IPv6"
        const val LABEL_PQC = "Post-quantum"
        const val LABEL_EXIT_ID = "Exit identity"
    }
}
