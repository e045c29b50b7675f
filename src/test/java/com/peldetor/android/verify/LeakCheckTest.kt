package com.peldetor.android.verify

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import com.peldetor.android.data.CpClientHolder
import com.peldetor.android.tunnel.TunnelController
import com.wireguard.android.backend.GoBackend
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class LeakCheckTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
    private val vpn = ShadowNetwork.newInstance(77)

    private fun addVpnNetwork() {
        // The network is registered both as a connected TYPE_VPN NetworkInfo and with VPN
        // transport capabilities, so the legacy and the capability views agree that it is a VPN.
        cm.addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
    }

    @Test fun dnsMustStayInCgnat() {
        val cp = CpClientHolder.get(ctx)
        // Taken while no VPN network exists; its reason is reused as the expected reason when the
        // VPN lists no DNS servers.
        val noVpn = LeakCheck.dnsCheck(cp, "100.64.0.1")
        assertEquals(Verdict.INCONCLUSIVE, noVpn.verdict)
        addVpnNetwork()
        // tunnel DNS servers, peer DNS -> verdict, reason
        for ((servers, peer, want) in listOf(
            Triple(listOf<String>(), "100.64.0.1", Verdict.INCONCLUSIVE to noVpn.reason),
            Triple(listOf("100.64.0.1"), "100.64.0.1", Verdict.PASS to "DNS is protected."),
            Triple(listOf("100.64.0.1"), "", Verdict.PASS to "DNS is protected."),
            Triple(listOf("100.127.255.254", "100.100.1.1"), "100.64.0.9",
                Verdict.PASS to "DNS is protected (100.127.255.254, 100.100.1.1; expected 100.64.0.9)."),
            Triple(listOf("100.64.0.1", "100.63.255.255", "100.128.0.1", "8.8.8.8"), "100.64.0.1",
                Verdict.FAIL to "DNS not protected (100.63.255.255, 100.128.0.1, 8.8.8.8)."),
            Triple(listOf("10.100.64.1"), "", Verdict.FAIL to "DNS not protected (10.100.64.1)."),
        )) {
            cm.setLinkProperties(vpn, LinkProperties().apply { setDnsServers(servers.map(InetAddress::getByName)) })
            val c = LeakCheck.dnsCheck(cp, peer)
            assertEquals("$servers", Triple(LeakReport.LABEL_DNS, want.first, want.second), Triple(c.label, c.verdict, c.reason))
        }
    }

    @Test fun killSwitchPassesOnlyWithLockdown() {
        val tc = TunnelController.get(ctx)
        try {
            // the device's always-on and lockdown settings (null: unreadable) -> verdict, reason
            for ((alwaysOn, lockdown, want) in listOf(
                Triple(false, false, Verdict.INCONCLUSIVE to "Not enabled in Android settings."),
                Triple(true, false, Verdict.INCONCLUSIVE to "Always-on VPN is on, but connections aren't blocked without it."),
                Triple(false, true, Verdict.PASS to "Android is set to block connections without VPN."),
                Triple(true, null, Verdict.INCONCLUSIVE to "Couldn't read the kill-switch setting."),
            )) {
                GoBackend.alwaysOn = alwaysOn
                GoBackend.lockdown = lockdown
                val c = LeakCheck.killSwitchCheck(tc)
                assertEquals("$alwaysOn/$lockdown", Triple(LeakReport.LABEL_KILLSWITCH, want.first, want.second),
                    Triple(c.label, c.verdict, c.reason))
            }
        } finally {
            // The flags are static, so they are reset even when an assertion fails, keeping later
            // tests on both settings off.
            GoBackend.reset()
        }
    }

    @Test fun dnsProbeIsUnobservableWithoutNetworkOrIpv4Resolver() = runBlocking {
        assertEquals(ProbeOutcome.UNOBSERVABLE, TunnelProbe.dns(null, "100.64.0.1", 200))
        // Empty, IPv6 only, IPv6 listed before an IPv4, and a hostname; the third case is
        // UNOBSERVABLE because only the first entry counts (see resolverAddress in
        // VerifyRulesTest).
        for (dns in listOf("", "fd00::1", "fd00::1,100.64.0.1", "resolver.example")) {
            assertEquals(dns, ProbeOutcome.UNOBSERVABLE, TunnelProbe.dns(vpn, dns, 200))
        }
        // Zero bound sockets shows that none of the cases above opened a socket on the VPN
        // network.
        assertEquals(0, shadowOf(vpn).boundSocketCount())
    }
}
