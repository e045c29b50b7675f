package com.peldetor.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README), run by name and not part of the test run: the host's part only. It starts
 * the CP stand-in on the address the build gave the app, launches MainActivity and prints the
 * texts its screen shows once it has settled.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0) val app = FreshApp()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        app.until { ui.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        ui.waitForIdle()
        println("PeldeTor is showing (CP stand-in at ${BuildConfig.CP_BASE_URL_OVERRIDE}):")
        ui.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  ${it.text}") }
    }
}
