package com.peldetor.android

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.peldetor.android.data.CpClientHolder
import com.peldetor.android.data.SecurityPrefs
import com.peldetor.android.stub.CpStub
import com.peldetor.android.tunnel.TunnelController
import com.wireguard.android.backend.GoBackend
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Each test as a new process of the app: the CP stand-in listens on the address the build gave
 * the app, serving stubs/cp-data.json as [data] edits it, and the process-wide singletons are dropped, since Robolectric gives every test a new
 * Application and a singleton would keep the previous test's.
 */
class FreshApp(private val data: (String) -> String = { it }) : ExternalResource() {
    lateinit var cp: CpStub

    override fun before() {
        forgetSingletons()
        GoBackend.reset()
        // The device already holds VPN consent unless a test says otherwise.
        ShadowVpnService.setPrepareResult(null)
        startCp()
    }

    private fun startCp() {
        val file = File.createTempFile("cp-data", ".json").apply { deleteOnExit() }
        file.writeText(data(File("stubs/cp-data.json").readText()))
        cp = CpStub().start(URI(BuildConfig.CP_BASE_URL_OVERRIDE).port, file)
    }

    override fun after() = cp.stop()

    /** The CP as after its own restart: every session it had issued is gone. */
    fun restartCp() {
        cp.stop()
        startCp()
    }

    /** As after a process restart: the next get() builds each singleton anew. */
    fun forgetSingletons() {
        for (c in listOf(CpClientHolder::class.java, TunnelController::class.java, SecurityPrefs::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** The view model of a restarted process, built as MainActivity builds it. */
    fun restartedViewModel(): StandVpnViewModel {
        forgetSingletons()
        val ctx = RuntimeEnvironment.getApplication()
        return StandVpnViewModelFactory(CpClientHolder.get(ctx), TunnelController.get(ctx)) {}
            .create(StandVpnViewModel::class.java)
    }

    /** Runs the main looper (and [advance] of its clock) until [cond] holds; IO work runs meanwhile. */
    fun until(advance: Duration = Duration.ZERO, cond: () -> Boolean) {
        shadowOf(Looper.getMainLooper()).idleFor(advance)
        var tries = 1500 // about 30 s; Robolectric's clocks stand still
        while (!cond()) {
            check(--tries > 0) { "condition not reached" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Signs in through the sign-in screen's fields and button. */
fun ComposeTestRule.enterCredentials(password: String = "demo-pass-1") {
    onNodeWithText("Email").performTextReplacement("demo@peldetor.test")
    onNodeWithText("Password").performTextReplacement(password)
    onNodeWithText("Sign in").performClick()
}

/** Signs in and waits for Home with the preselected location. */
fun ComposeTestRule.signIn(app: FreshApp) {
    enterCredentials()
    app.until { shows("Germany — Frankfurt") }
}
