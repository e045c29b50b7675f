/*
 * Runs the sign-in and location-choice flows on MainActivity under Robolectric, asserting both on
 * the texts shown and on the SignedIn state held by StandVpnViewModel.
 */
package com.peldetor.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInJobTest {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Read through a getter so each use fetches the view model of the activity the rule currently
     * holds.
     */
    private val vm get() = ViewModelProvider(ui.activity)[StandVpnViewModel::class.java]

    @Test fun signInLoadsServersAndPreselectsLeastLoaded() {
        ui.enterCredentials("not-the-password")
        // A wrong password must surface its error text before the proper sign-in is attempted.
        app.until { ui.shows("Wrong email or password.") }
        ui.signIn(app)
        val s = vm.uiState.value as UiState.SignedIn
        assertEquals(4, s.servers.size)
        // After sign-in the state must hold all 4 servers, with de-fra-1 preselected.
        assertEquals("de-fra-1", s.selectedServerId)
    }

    @Test fun choosingALocationShowsItOnHome() {
        ui.signIn(app)
        ui.onNodeWithText("Locations").performClick()
        app.until { ui.shows("Amsterdam") }
        ui.onNodeWithText("Amsterdam").performClick()
        // Home shows the choice as country and city, and the state records the matching server id.
        app.until { ui.shows("Netherlands — Amsterdam") }
        assertEquals("nl-ams-1", (vm.uiState.value as UiState.SignedIn).selectedServerId)
    }
}
