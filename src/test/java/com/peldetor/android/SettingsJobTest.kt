/*
 * Checks settings-driven behaviour of MainActivity under Robolectric: the update banner, the
 * require-PQC-v2 switch and the VPN settings shortcut. The lambda passed to FreshApp rewrites a
 * quoted version string before the app starts. Tests then change the CP's announced version or
 * flip the switch, and wait on the screen or the view model through the app rule's until.
 */
package com.peldetor.android

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.wireguard.android.backend.GoBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    // The CP starts out announcing this build's own version.
    @get:Rule(order = 0) val app = FreshApp { it.replace("\"0.2.0\"", "\"0.1.0\"") }
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Looks the view model up on each read, so it always comes from the activity currently held by
     * the rule.
     */
    private val vm get() = ViewModelProvider(ui.activity)[StandVpnViewModel::class.java]

    @Test fun updateBannerShowsOnlyForANewerVersionAndOpensTheDownload() {
        val banner = "A new version of PeldeTor is available (0.2.0). Download it from your dashboard"
        ui.signIn(app)
        // Right after sign-in no banner shows, because the announced version is not newer than the
        // build's.
        assertFalse(ui.shows(banner))
        app.cp.latestAndroidVersion = "0.2.0"
        // The next check comes six hours later.
        app.until(Duration.ofHours(6)) { ui.shows(banner) }
        ui.onNodeWithText(banner).performClick()
        // Tapping the banner must start a VIEW intent, which the Robolectric shadow records
        // instead of launching.
        assertEquals(Intent.ACTION_VIEW, shadowOf(ui.activity).nextStartedActivity.action)
    }

    @Test fun requirePqcV2PersistsAndRefusesAnUnverifiedLocation() {
        ui.signIn(app)
        ui.onNodeWithText("Settings").performClick()
        // onNode requires exactly one match, so the settings screen must have a single toggleable
        // node: the PQC v2 switch.
        ui.onNode(isToggleable()).performClick()
        app.until { (vm.uiState.value as UiState.SignedIn).requiresPqcV2 }
        // A restarted view model must read the switch back as on, showing the setting was
        // persisted.
        assertTrue((app.restartedViewModel().uiState.value as UiState.SignedIn).requiresPqcV2)

        ui.onNodeWithText("Back").performClick()
        ui.onNodeWithText("CONNECT").performClick()
        app.until {
            ui.shows("Couldn't verify this location's identity, which your settings require, so the connection was refused.")
        }
        // The refusal comes before any tunnel config reaches GoBackend and before the CP
        // provisions a device.
        assertNull(GoBackend.lastConfig)
        assertTrue(app.cp.devices.isEmpty())
    }

    @Test fun settingsOpensVpnSettingsAndBackReturnsHome() {
        ui.signIn(app)
        ui.onNodeWithText("Settings").performClick()
        ui.onNodeWithText("Open VPN settings").performClick()
        // The button must fire the system's ACTION_VPN_SETTINGS intent.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(ui.activity).nextStartedActivity.action)
        ui.onNodeWithText("Back").performClick()
        // Back lands on home, which shows the selected location as country and city.
        app.until { ui.shows("Germany — Frankfurt") }
    }
}
