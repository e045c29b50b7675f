package com.peldetor.android

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.peldetor.android.crypto.DerivationRejection
import com.peldetor.android.crypto.ExitCatalog.CatalogException
import com.peldetor.android.crypto.ExitCatalog.Reason
import com.peldetor.android.crypto.PqcDerivationException
import com.peldetor.android.data.CpClientHolder
import com.peldetor.android.tunnel.TunnelController
import com.peldetor.android.ui.screens.TunnelState
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** friendlyError, read from the state the view model publishes after a failed sign-in or connect. */
@RunWith(RobolectricTestRunner::class)
class FriendlyErrorTest {
    private lateinit var server: HttpServer
    @Volatile private var login = 200 to """{"access_token":"a","refresh_token":"r"}"""
    @Volatile private var connect = 200 to peer()
    private var consentError: Throwable? = null
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val cp = CpClientHolder.get(ctx)
    private val store = ViewModelStore()
    private lateinit var vm: StandVpnViewModel

    @Before fun setUp() {
        // The app's CP address as the build sets it; this loopback server plays the CP there.
        server = HttpServer.create(
            InetSocketAddress(InetAddress.getLoopbackAddress(), URI(BuildConfig.CP_BASE_URL_OVERRIDE).port), 0)
        server.createContext("/") { ex ->
            val (code, body) = when (ex.requestURI.path) {
                "/v1/auth/login" -> login
                "/v1/connect" -> connect
                "/v1/servers" -> 200 to """{"servers":[{"id":"s1","country_code":"DE"}]}"""
                else -> 200 to "{}"
            }
            val b = body.toByteArray()
            ex.sendResponseHeaders(code, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        runBlocking { cp.logout() } // start signed out, whatever an earlier test left
        vm = ViewModelProvider(store, StandVpnViewModelFactory(cp, TunnelController.get(ctx)) {
            consentError?.let { throw it }
        })[StandVpnViewModel::class.java]
    }

    @After fun tearDown() {
        try {
            store.clear()
            cp.userRequiresPqcV2 = false
            runBlocking { cp.logout() }
        } finally {
            if (::server.isInitialized) server.stop(0)
        }
    }

    private fun err(code: String, msg: String = "x") = """{"error":{"code":"$code","message":"$msg"}}"""
    private fun peer(pqc: String = "") =
        """{"device_id":"d","assigned_ip":"100.64.0.2","server_pub_key":"${"A".repeat(43)}=","endpoint":"127.0.0.1:51820"$pqc}"""
    private fun offer(finalize: Boolean, ct1: String, ek: String, v: Int) = peer(
        ""","pqc_requires_finalize":$finalize,"pqc_ciphertext1":"$ct1","pqc_agent_encap_key":"$ek","pqc_derivation_version":$v""")

    private fun await(done: (UiState) -> Boolean): UiState {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            vm.uiState.value.let { if (done(it)) return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out in ${vm.uiState.value}")
    }

    @Test fun signInFailures() {
        for ((reply, want) in listOf(
            (401 to err("invalid_credentials", "email or password is wrong")) to "Wrong email or password.",
            (429 to err("rate_limited", "slow down")) to "Too many attempts. Try again in a few minutes.",
            (500 to err("internal", "boom")) to "Server error. Try again.",
            (200 to "{}") to null, // not a CP error: its own (non-empty) message is shown
        )) {
            login = reply
            vm.signIn("u@example.test", "pw")
            val msg = (await { it is UiState.SignedOut && !it.inFlight } as UiState.SignedOut).errorMessage
            if (want != null) assertEquals(want, msg) else assertEquals(true, msg?.contains("access_token"))
        }
    }

    @Test fun connectFailures() {
        vm.signIn("u@example.test", "pw")
        await { it is UiState.SignedIn && it.selectedServerId != null }
        val update = "Please update PeldeTor to connect."
        val check = "This location failed a security check. Try another location."
        val invalid = "This location sent an invalid post-quantum key exchange. Try another location."
        val notOffered = "This location didn't offer post-quantum (v2) protection, which your settings require. Try another location."
        val mismatch = "This location's identity didn't match the signed exit list, so the connection was refused. Try another location."
        val unverified = "Couldn't verify this location's identity, which your settings require, so the connection was refused."
        // CP answer to /v1/connect, error thrown by the consent request -> text shown
        class Case(val reply: Pair<Int, String>, val consent: Throwable?, val want: String, val strict: Boolean = false)
        fun cp(code: String, want: String) = Case(403 to err(code), null, want)
        fun ok(consent: Throwable, want: String) = Case(200 to peer(), consent, want)
        val aaaa = "AAAA"
        for (c in listOf(
            cp("pqc_version_required", update), cp("pqc_required", update),
            cp("pqc_below_minimum", check), cp("pqc_unknown_version", check), cp("pqc_downgraded", check),
            cp("exit_key_mismatch", check), cp("exit_key_unprovisioned", check),
            Case(200 to offer(false, aaaa, "", 0), null, invalid), // CONTRADICTORY_OFFER
            Case(200 to offer(true, "", aaaa, 2), null, invalid), // PARTIAL_OFFER
            Case(200 to offer(true, aaaa, aaaa, 7), null, invalid), // UNKNOWN_VERSION
            Case(200 to offer(true, aaaa, aaaa, 2), null, "The post-quantum key exchange failed. Try again."),
            Case(200 to peer(), null, unverified, strict = true), // no exit catalog roots: NO_ROOTS
            // Kinds no CP answer reaches in this build (strict stops at NO_ROOTS; with no catalog
            // nothing is authorized) are thrown from the consent request instead.
            ok(PqcDerivationException(DerivationRejection.NOT_OFFERED, "x"), notOffered),
            ok(PqcDerivationException(DerivationRejection.DOWNGRADED, "x"), notOffered),
            ok(CatalogException(Reason.EXIT_NOT_LISTED, "x"), mismatch),
            ok(CatalogException(Reason.KEY_NOT_AUTHORIZED, "x"), mismatch),
            ok(CatalogException(Reason.ENDPOINT_NOT_AUTHORIZED, "x"), mismatch),
            ok(IOException("connection reset"), "Network error. Check your connection."),
            ok(IOException("unexpected end of HTTP stream"), "Network error. Check your connection."),
            ok(IllegalStateException("no activity to ask"), "no activity to ask"),
            ok(RuntimeException(""), "Something went wrong."),
            ok(RuntimeException(), "Something went wrong."),
        )) {
            connect = c.reply
            consentError = c.consent
            vm.setRequirePqcV2(c.strict)
            vm.connect()
            val s = await { it is UiState.SignedIn && it.tunnelState == TunnelState.Disconnected } as UiState.SignedIn
            assertEquals(c.reply.second, c.want, s.errorMessage)
        }
    }
}
