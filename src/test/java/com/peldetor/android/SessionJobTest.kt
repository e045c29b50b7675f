/*
 * Drives MainActivity under Robolectric against the app rule's CP to check how a session behaves
 * across a process restart, token expiry and a CP restart. Rule order 0 prepares FreshApp before
 * rule 1 launches the activity, so each test starts from the state FreshApp sets up. The tests
 * read the persisted tokens back through TokenStore to see what a sign-out or a refresh left
 * behind.
 */
package com.peldetor.android

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.peldetor.android.auth.TokenStore
import com.peldetor.android.data.CpClientHolder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SessionJobTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Reloads the persisted token pair on each call; an empty pair of empty strings means both
     * tokens were cleared.
     */
    private fun stored() = TokenStore.create(ui.activity).load()

    @Test fun sessionSurvivesARestartAndTheLeftoverPeerIsRevoked() {
        // Consent is never answered, so the provisioned device is left behind.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        ui.signIn(app)
        ui.onNodeWithText("CONNECT").performClick()
        // Waits until the CP has registered a device, so a peer exists before the restart is
        // modelled.
        app.until { app.cp.devices.isNotEmpty() }
        app.forgetSingletons()
        // Dropping the singletons and building a new view model models a process restart, so the
        // signed-in state must come back from stored tokens alone.
        val vm = app.restartedViewModel()
        assertTrue(vm.uiState.value is UiState.SignedIn)
        // The leftover peer counts as revoked once the CP's device list is empty again, and the
        // restored session still lists all 4 servers.
        app.until { app.cp.devices.isEmpty() && (vm.uiState.value as UiState.SignedIn).servers.size == 4 }
    }

    @Test fun expiredTokenIsRefreshedAndARefusedRefreshSignsOut() {
        ui.signIn(app)
        ui.onNodeWithText("CONNECT").performClick()
        app.until { ui.shows("CONNECTED") }
        // Restarting the CP makes both tokens held by the client unknown to it.
        app.restartCp()
        // The next usage poll meets a CP that knows neither token.
        app.until(Duration.ofSeconds(65)) { ui.shows("Sign in") }
        assertEquals("" to "", stored())

        val holder = CpClientHolder.get(ui.activity)
        // With a zero TTL the freshly issued access token is already expired, so the next CP call
        // has to refresh first.
        app.cp.accessTokenTtlMillis = 0
        runBlocking { holder.login("demo@peldetor.test", "demo-pass-1") }
        val issued = stored()
        // Tokens issued from here on live 600,000 ms, ten minutes, so the refreshed pair stays
        // valid through listServers.
        app.cp.accessTokenTtlMillis = 600_000
        assertEquals(4, runBlocking { holder.listServers() }.size)
        val rotated = stored()
        // Both tokens differ afterwards, so the refresh rotates the refresh token as well as the
        // access token.
        assertNotEquals(issued.first, rotated.first)
        assertNotEquals(issued.second, rotated.second)
    }

    @Test fun sessionExpiringDuringConnectSignsOut() {
        ui.signIn(app)
        // The CP forgets the session before CONNECT, so the connect attempt itself meets the
        // expired session.
        app.restartCp()
        ui.onNodeWithText("CONNECT").performClick()
        // The failed attempt's breadcrumb is dropped last, after its error is shown.
        app.until { TokenStore.create(ui.activity).loadLastPeerPubkey().isEmpty() }
        // Once the breadcrumb is gone, the sign-in screen must already be showing.
        assertTrue(ui.shows("Sign in"))
    }
}
