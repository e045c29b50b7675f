package com.peldetor.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.peldetor.android.auth.TokenStore
import com.peldetor.android.ui.screens.TunnelState
import com.peldetor.android.verify.LeakReport
import com.peldetor.android.verify.Verdict
import com.wireguard.android.backend.GoBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectJobTest {
    // Today's usage stands at the soft cap.
    @get:Rule(order = 0) val app = FreshApp { it.replace("\"used_bytes\": 734003200", "\"used_bytes\": 5368709120") }
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(ui.activity)[StandVpnViewModel::class.java]
    private val state get() = vm.uiState.value as UiState.SignedIn
    private val notifications
        get() = shadowOf(ui.activity.getSystemService(NotificationManager::class.java)).allNotifications

    /** Signs in, taps connect and waits for Connected with its leak report. */
    private fun connect() {
        ui.signIn(app)
        ui.onNodeWithText("CONNECT").performClick()
        app.until { (vm.uiState.value as? UiState.SignedIn)?.leakReport != null }
    }

    @Test fun connectInstallsTheCpPeerWithItsPostQuantumKey() {
        connect()
        assertTrue(ui.shows("CONNECTED"))
        val cfg = GoBackend.lastConfig!!
        val device = app.cp.devices.getValue(cfg.`interface`.keyPair.publicKey.toBase64())
        val peer = cfg.peers.single()
        assertEquals("0vR7tzLP78WPprZ21SlC4ROFkd6Y2giBNLkYpBC8Czo=", peer.publicKey.toBase64())
        assertTrue(device.pskHex.matches(Regex("[0-9a-f]{64}")))
        assertEquals(device.pskHex, peer.preSharedKey.get().toHex())
        val n = notifications.single()
        assertEquals("PeldeTor connected", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Connected · Frankfurt", n.extras.getString(Notification.EXTRA_TEXT))
        val checks = state.leakReport!!.checks
        assertEquals(6, checks.size)
        assertEquals(Verdict.PASS, checks.single { it.label == LeakReport.LABEL_IP }.verdict)
    }

    @Test fun aFailureAfterConnectedKeepsTheTunnelUpAndDisconnectable() {
        // Without a notification service, posting the connected notification throws.
        val nm = ui.activity.application.getSystemService(Context.NOTIFICATION_SERVICE)
        shadowOf(ui.activity.application).setSystemService(Context.NOTIFICATION_SERVICE, null)
        ui.signIn(app)
        ui.onNodeWithText("CONNECT").performClick()
        app.until { state.errorMessage != null }
        assertEquals(TunnelState.Connected, state.tunnelState)
        shadowOf(ui.activity.application).setSystemService(Context.NOTIFICATION_SERVICE, nm)
        ui.onNodeWithText("CONNECTED").performClick()
        app.until { ui.shows("CONNECT") && app.cp.devices.isEmpty() }
        assertTrue(GoBackend.configs.isEmpty())
    }

    @Test fun deniedConsentHandsTheDeviceBack() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        ui.signIn(app)
        ui.onNodeWithText("CONNECT").performClick()
        app.until { app.cp.devices.isNotEmpty() && shadowOf(ui.activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(ui.activity).nextStartedActivityForResult
        shadowOf(ui.activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        app.until { ui.shows("VPN permission denied by user.") && app.cp.devices.isEmpty() }
        assertEquals(TunnelState.Disconnected, state.tunnelState)
    }

    @Test fun disconnectTakesTheTunnelDownAndRevokesTheDevice() {
        connect()
        ui.onNodeWithText("CONNECTED").performClick()
        app.until { ui.shows("CONNECT") && app.cp.devices.isEmpty() }
        assertTrue(GoBackend.configs.isEmpty())
        assertTrue(notifications.isEmpty())
    }

    @Test fun notificationDisconnectActionTakesTheTunnelDown() {
        connect()
        notifications.single().actions.single { it.title == "Disconnect" }.actionIntent.send()
        app.until { ui.shows("CONNECT") }
        assertTrue(GoBackend.configs.isEmpty())
    }

    @Test fun recheckRunsTheLeakChecksAgain() {
        connect()
        val first = state.leakReport
        assertEquals(1, app.cp.whatIsMyIpCalls)
        ui.onNodeWithText("Re-check").performSemanticsAction(SemanticsActions.OnClick)
        app.until { state.leakReport.let { it != null && it !== first } }
        assertEquals(2, app.cp.whatIsMyIpCalls)
        assertNotSame(first, state.leakReport)
    }

    @Test fun todaysUsageShowsWhileConnected() {
        connect()
        app.until(Duration.ofSeconds(5)) { ui.shows(
            "Today 5.0 GB of 5.0 GB at full speed · Month 15.0 GB of 100.0 GB · slowed to 1 Mbps until 00:00 UTC",
        ) }
    }

    @Test fun signOutFromConnectedRevokesEverything() {
        connect()
        val (_, refresh) = TokenStore.create(ui.activity).load()
        ui.onNodeWithText("Settings").performClick()
        ui.onNodeWithText("Sign out").performScrollTo().performClick()
        app.until { ui.shows("Sign in") && app.cp.devices.isEmpty() }
        assertTrue(GoBackend.configs.isEmpty())
        assertTrue(refresh in app.cp.revokedRefreshTokens)
        assertEquals("" to "", TokenStore.create(ui.activity).load())
    }
}
