/*
 * Builds an on-device leak report for a connected tunnel. `run` gathers six checks in a fixed
 * order and wraps them with the exit IP and country in a `LeakReport`. The IP check asks the
 * control plane, the DNS and kill-switch checks read settings, and the IPv6 check probes the
 * network. The post-quantum verdict is passed in unchanged. `ipCheck` and `ipv6Check` turn their
 * own errors into INCONCLUSIVE instead of throwing.
 */
package com.peldetor.android.verify

import android.net.Network
import com.peldetor.android.data.CpClientHolder
import com.peldetor.android.tunnel.TunnelController
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Leak check run on the device itself. The verdict functions ([dnsCheck],
 * [killSwitchCheck], [exitIdentityCheck]) work on their inputs only; [ipCheck] asks
 * the control plane for the seen IP and [ipv6Check] does a real socket probe.
 */
internal object LeakCheck {

    /**
     * This is a literal address, so `getByName` parses it without a lookup; a completed connect to
     * it on port 443 is what counts as an IPv6 leak.
     */
    private const val IPV6_PROBE = "2607:f8b0:4005:80b::200e"

    /** Carrier-grade NAT 100.64.0.0/10. */
    private val CGNAT = Regex("""^100\.(6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])\.""")

    /**
     * Run the full "are you protected" check on the IO dispatcher. Must run while the
     * tunnel is UP. [exitCountry] is display-only.
     */
    suspend fun run(
        cp: CpClientHolder,
        tc: TunnelController,
        peerDns: String,
        exitIp: String,
        exitCountry: String,
        pqc: Check,   // the proven PQC verdict, accepted directly
        /** Signed exit-list version; >0 means the exit list was verified. */
        exitCatalogVersion: Long = 0L,
    ): LeakReport = withContext(Dispatchers.IO) {
        // Checks run one after another in this order, and the report keeps that order.
        val checks = listOf(
            ipCheck(cp, expectedExitIp = exitIp),
            dnsCheck(cp, peerDns = peerDns),
            ipv6Check(cp.vpnNetwork()),
            killSwitchCheck(tc),
            pqc,
            exitIdentityCheck(catalogVersion = exitCatalogVersion),
        )
        LeakReport(exitIp = exitIp, exitCountry = exitCountry, checks = checks)
    }

    /** Exit-identity verdict: `catalogVersion` > 0 means the exit was checked against
     *  the signed exit list of that version. */
    internal fun exitIdentityCheck(catalogVersion: Long): Check {
        // Zero (the default from `run`) and negative versions give INCONCLUSIVE, never FAIL.
        if (catalogVersion > 0) {
            return Check(LeakReport.LABEL_EXIT_ID, Verdict.PASS,
                "Verified against the signed exit list (v$catalogVersion).")
        }
        return Check(LeakReport.LABEL_EXIT_ID, Verdict.INCONCLUSIVE,
            "Exit identity unverified: signed exit list unavailable.")
    }

    /** The egress IP seen by the control plane must equal the expected exit IP. */
    internal suspend fun ipCheck(
        cp: CpClientHolder,
        expectedExitIp: String,
    ): Check {
        // Any error from the control-plane call returns INCONCLUSIVE straight from the catch.
        val seen = try {
            cp.whatIsMyIp().ip
        } catch (_: Throwable) {
            return Check(LeakReport.LABEL_IP, Verdict.INCONCLUSIVE, "Couldn't confirm your IP from this device.")
        }
        if (seen.isEmpty()) {
            return Check(LeakReport.LABEL_IP, Verdict.INCONCLUSIVE, "Couldn't confirm your IP.")
        }
        if (expectedExitIp.isNotEmpty() && seen != expectedExitIp) {
            return Check(LeakReport.LABEL_IP, Verdict.FAIL, "Traffic is exiting at $seen, not $expectedExitIp.")
        }
        return Check(LeakReport.LABEL_IP, Verdict.PASS, "Your traffic exits at $seen.")
    }

    /** Every assigned tunnel DNS server must be in-tunnel (CGNAT range). */
    internal fun dnsCheck(cp: CpClientHolder, peerDns: String): Check {
        // Without this guard, an empty list would leave `leaking` empty and fall through to PASS.
        val servers = cp.tunnelDnsServers()
        if (servers.isEmpty()) {
            return Check(LeakReport.LABEL_DNS, Verdict.INCONCLUSIVE, "Couldn't read the tunnel's DNS settings.")
        }
        val leaking = servers.filter { !CGNAT.containsMatchIn(it) }
        if (leaking.isNotEmpty()) {
            return Check(LeakReport.LABEL_DNS, Verdict.FAIL, "DNS not protected (${leaking.joinToString()}).")
        }
        // A `peerDns` missing from the list still passes, because every server is already in
        // range; the message shows both values.
        if (peerDns.isNotEmpty() && !servers.contains(peerDns)) {
            return Check(
                LeakReport.LABEL_DNS, Verdict.PASS,
                "DNS is protected (${servers.joinToString()}; expected $peerDns).",
            )
        }
        return Check(LeakReport.LABEL_DNS, Verdict.PASS, "DNS is protected.")
    }

    /** Returns PASS only if Android reports lockdown as enabled; never fakes PASS. */
    internal fun killSwitchCheck(tc: TunnelController): Check {
        // A null lockdown means it couldn't be read, and it wins over any `alwaysOn` value. A null
        // `alwaysOn` counts as false below. No path here returns FAIL.
        val lockdown = tc.isLockdownEnabled()
        val alwaysOn = tc.isAlwaysOn()
        if (lockdown == null) {
            return Check(LeakReport.LABEL_KILLSWITCH, Verdict.INCONCLUSIVE, "Couldn't read the kill-switch setting.")
        }
        if (lockdown) {
            return Check(
                LeakReport.LABEL_KILLSWITCH, Verdict.PASS,
                "Android is set to block connections without VPN.",
            )
        }
        if (alwaysOn == true) {
            // Always-on is ON but lockdown is OFF — a leaky middle ground the user may
            // wrongly assume blocks. Android does NOT block without it; be explicit.
            return Check(
                LeakReport.LABEL_KILLSWITCH, Verdict.INCONCLUSIVE,
                "Always-on VPN is on, but connections aren't blocked without it.",
            )
        }
        return Check(
            LeakReport.LABEL_KILLSWITCH, Verdict.INCONCLUSIVE,
            "Not enabled in Android settings.",
        )
    }

    /**
     * IPv6 tunnel-containment: bind a socket to the TUNNEL network and connect to an
     * IPv6 destination. Connecting counts as a leak; any failure is unevaluable.
     */
    internal fun ipv6Check(net: Network?): Check {
        // This test runs first, so a device without IPv6 reports that even when the tunnel network
        // is also missing.
        if (!hasGlobalIpv6()) return ipv6Verdict(Ipv6Probe.NO_GLOBAL_V6)
        if (net == null) return ipv6Verdict(Ipv6Probe.NO_TUNNEL_NET)
        val outcome = try {
            // `use` closes the socket on success and failure; `bindSocket` sends the connect
            // through the tunnel network.
            Socket().use { s ->
                net.bindSocket(s)
                // The timeout is 3000 ms. A timeout, refusal or bind error all end as UNEVALUABLE.
                s.connect(InetSocketAddress(InetAddress.getByName(IPV6_PROBE), 443), 3000)
            }
            Ipv6Probe.REACHED
        } catch (_: Throwable) {
            Ipv6Probe.UNEVALUABLE
        }
        return ipv6Verdict(outcome)
    }

    /** Do we even have IPv6 to leak? Only then runs the probe. */
    private fun hasGlobalIpv6(): Boolean = try {
        // True when any interface has an IPv6 address that is not link-local, loopback, wildcard
        // or site-local. An enumeration error counts as no IPv6.
        NetworkInterface.getNetworkInterfaces().asSequence().any { ni ->
            ni.inetAddresses.asSequence().any { a ->
                a is Inet6Address && !a.isLinkLocalAddress && !a.isLoopbackAddress &&
                    !a.isAnyLocalAddress && !a.isSiteLocalAddress
            }
        }
    } catch (_: Throwable) {
        false
    }
}

/** Exhaustive outcome→verdict mapping for the IPv6 probe. */
internal fun ipv6Verdict(outcome: Ipv6Probe): Check {
    // The `when` has no else, so a new `Ipv6Probe` value won't compile until it is mapped here.
    // Only REACHED gives FAIL.
    return when (outcome) {
        Ipv6Probe.NO_GLOBAL_V6 -> Check(LeakReport.LABEL_IPV6, Verdict.INCONCLUSIVE, "No IPv6 to check.")
        Ipv6Probe.NO_TUNNEL_NET -> Check(LeakReport.LABEL_IPV6, Verdict.INCONCLUSIVE, "No tunnel network to bind the probe to.")
        Ipv6Probe.REACHED -> Check(LeakReport.LABEL_IPV6, Verdict.FAIL, "IPv6 not protected.")
        Ipv6Probe.UNEVALUABLE -> Check(LeakReport.LABEL_IPV6, Verdict.INCONCLUSIVE, "Could not complete the IPv6 probe; cannot confirm protection.")
    }
}
