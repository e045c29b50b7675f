/*
 * Coordinates sign-in, server choice and the VPN tunnel lifecycle for the UI, publishing
 * everything as one immutable UiState through a StateFlow. A connect mints a key pair, registers
 * it with the CP client, waits on the Activity's consent dialog, then raises the tunnel and
 * requires a fresh handshake, a DNS probe and a PQC proof before it shows Connected and starts the
 * leak checks. The pending key and peer fields are shared state: connect() fills them, the consent
 * callbacks use them, and disconnect() and signOut() later revoke the same key CP-side. Background
 * loops started in init poll for app updates and daily usage and track tunnel drops, each writing
 * only into a SignedIn state.
 */
package com.peldetor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldetor.android.cp.AppVersion
import com.peldetor.android.cp.CpApiException
import com.peldetor.android.crypto.DerivationRejection
import com.peldetor.android.crypto.ExitCatalog
import com.peldetor.android.crypto.PqcDerivationException
import com.peldetor.android.crypto.PqcException
import com.peldetor.android.data.CpClientHolder
import com.peldetor.android.data.PeerConfig
import com.peldetor.android.tunnel.TunnelController
import com.peldetor.android.ui.screens.Tab
import com.peldetor.android.ui.screens.TunnelState
import com.peldetor.android.verify.Check
import com.peldetor.android.verify.LeakCheck
import com.peldetor.android.verify.LeakReport
import com.peldetor.android.verify.PqcProofs
import com.peldetor.android.verify.TunnelProbe
import com.peldetor.android.wg.KeyGen
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View model for the VPN UI.
 *
 * Holds the whole UI as a single immutable [UiState] exposed as a StateFlow.
 * Screens render the current state; user actions (signIn / connect /
 * disconnect / selectServer / selectTab) update it. The tunnel itself is
 * driven by [TunnelController]; the view model is the coordinator.
 *
 *   Initial: SignedOut, or SignedIn when a session survived process death.
 *
 *   signIn(email, pw):
 *       SignedOut(inFlight=true) → cp.login →
 *           success: SignedIn, then the server list is refreshed
 *           failure: SignedOut(errorMessage)
 *
 *   connect(): SignedIn(Disconnected → Connecting) → VPN consent →
 *           success: SignedIn(Connected)
 *           failure: SignedIn(Disconnected, errorMessage)
 *
 *   disconnect(): SignedIn(Connected → Disconnecting → Disconnected).
 */
class StandVpnViewModel(
    internal val cp: CpClientHolder,
    internal val controller: TunnelController,
    /**
     * Asks the hosting Activity to show the standard Android VPN consent
     * dialog.
     */
    private val requestVpnConsent: () -> Unit,
) : ViewModel() {

    /**
     * The starting state is chosen once, at construction, from the CP client's stored session, and
     * the PQC v2 pin is copied from it rather than held here.
     */
    internal val _uiState = MutableStateFlow<UiState>(
        if (cp.isLoggedIn()) {
            // A session survived process death. Server refresh kicks off
            // from the init block.
            UiState.SignedIn(requiresPqcV2 = cp.userRequiresPqcV2)
        } else {
            UiState.SignedOut()
        },
    )
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // Pending connect request waiting on VPN consent.
    internal var pendingPrivateKey: String? = null
    /**
     * Despite the name, these keep their values after the tunnel comes up; disconnect() and
     * signOut() read the public key to revoke the live device.
     */
    internal var pendingPublicKey: String? = null
    /**
     * Its attempt_id is passed to revoke so the CP can tie the revocation to this connect attempt;
     * an empty id is sent as null.
     */
    internal var pendingPeer: PeerConfig? = null

    // Newest app version from the CP, or null when up to date /
    // unknown. Set by the version-check loop below and threaded into every
    // SignedIn copy so the Home screen can surface an update banner.
    private var newerVersion: String? = null

    // Everything recheck() needs to re-run the leak checks on demand:
    // captured when the tunnel comes up, cleared on the next connect.
    private var lastPeerDns = ""
    private var lastExitIp = ""
    private var lastExitCountry = ""
    /**
     * recheck() treats a null here as "no completed connect to re-verify".
     */
    private var lastPqcCheck: Check? = null
    // The catalog version the live handshake committed to.
    private var lastCatalogVersion = 0L

    init {
        // Check for a newer app version once now and every 6 hours, for as
        // long as this process is alive. The result is cached and threaded
        // into SignedIn so the status screen can show an "update available"
        // banner.
        viewModelScope.launch {
            while (true) {
                val latest = cp.latestAppVersion()
                // Only a strictly newer version is cached, so newerVersion never goes back to null
                // within a process once it has been set.
                if (AppVersion.isNewer(latest, BuildConfig.VERSION_NAME)) {
                    // Cached even while signed out, so that a later signIn() can copy it into the
                    // new SignedIn state.
                    newerVersion = latest
                    (_uiState.value as? UiState.SignedIn)?.let {
                        _uiState.value = it.copy(newerVersion = latest)
                    }
                }
                // 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
                delay(6 * 60 * 60 * 1000L)
            }
        }

        // While the tunnel is up, pull today's transfer totals every 60 s
        // and write them to the Status screen. Polls on a short tick for
        // cheap responsiveness to connect/disconnect, but only refetches on
        // the 60 s cadence.
        viewModelScope.launch {
            // Starting at zero means the 60 s gate is always open on the first Connected tick.
            var lastFetch = 0L
            while (true) {
                val s = _uiState.value as? UiState.SignedIn
                val now = System.currentTimeMillis()
                // Example: at a tick 30 s after a successful fetch, usageToday is set, so nothing
                // is fetched. While usageToday is still null, a fetch is attempted every 5 s tick.
                if (s != null && s.tunnelState == TunnelState.Connected &&
                    (s.usageToday == null || now - lastFetch >= 60_000L)
                ) {
                    // Updated before the call, so a failed fetch with older usage on screen waits
                    // a full 60 s before it is retried.
                    lastFetch = now
                    runCatching { cp.bandwidthToday() }.getOrNull()?.let { u ->
                        (_uiState.value as? UiState.SignedIn)?.let {
                            _uiState.value = it.copy(usageToday = u)
                        }
                    }
                }
                delay(5_000L)
            }
        }

        // Wire the CP client's "session expired" callback: drives the UI
        // back to SignedOut.
        cp.setOnSessionExpired {
            viewModelScope.launch {
                // On expiry the pending key is only forgotten here and is not revoked, unlike
                // signOut().
                pendingPrivateKey = null
                pendingPublicKey = null
                pendingPeer = null
                clearVerification()
                _uiState.value = UiState.SignedOut()
            }
        }

        // Both steps need a session, so a cold start that is signed out skips them, and signIn()
        // triggers the server refresh instead.
        if (cp.isLoggedIn()) {
            // Self-heal: a prior process death while connected can leave a
            // stale device behind. When no tunnel is live on startup, reap it.
            if (!controller.isUp()) {
                viewModelScope.launch {
                    try {
                        cp.reapStalePeerIfAny()
                    } catch (_: Exception) { /* best-effort; retried next launch */ }
                }
            }
            refreshServers()
        }

        viewModelScope.launch {
            // Only DOWN while Connected or Disconnecting is mapped. A drop during Connecting is
            // left to the consent and handshake path, which sets its own error.
            controller.state.collect { st ->
                val cur = _uiState.value as? UiState.SignedIn ?: return@collect
                // The tunnel went down while it was live or being torn down.
                if (st == Tunnel.State.DOWN &&
                    (cur.tunnelState == TunnelState.Connected || cur.tunnelState == TunnelState.Disconnecting)
                ) {
                    _uiState.value = cur.copy(tunnelState = TunnelState.Disconnected)
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Auth
    // ---------------------------------------------------------------------

    fun signIn(email: String, password: String) {
        // Set before the coroutine starts, so the UI shows progress at once even if login
        // suspends.
        _uiState.value = UiState.SignedOut(inFlight = true)
        viewModelScope.launch {
            try {
                cp.login(email, password)
                _uiState.value = UiState.SignedIn(
                    newerVersion = newerVersion, requiresPqcV2 = cp.userRequiresPqcV2,
                )
                // Called after SignedIn is published, because refreshServers() only applies its
                // result to a SignedIn state.
                refreshServers()
            } catch (t: Throwable) {
                _uiState.value = UiState.SignedOut(
                    inFlight = false,
                    errorMessage = t.friendlyError(),
                )
            }
        }
    }

    fun signOut() {
        // Captured before the coroutine, since later code may null the pending fields.
        val pubToRevoke = pendingPublicKey
        viewModelScope.launch {
            try {
                if (controller.isUp()) {
                    // NonCancellable keeps the teardown running even if the scope is cancelled
                    // mid-call.
                    withContext(NonCancellable + Dispatchers.IO) { controller.disconnect() }
                }
                pubToRevoke?.let {
                    cp.revoke(it, null)
                    cp.forgetActivePeer(it)
                }
            } catch (_: Throwable) { /* best-effort; the session is dropped regardless */ }
            // This cleanup sits outside the try, so the local state and the CP session are dropped
            // even if teardown or revoke throws.
            pendingPrivateKey = null
            pendingPublicKey = null
            pendingPeer = null
            clearVerification()
            // Revoke and forget run before logout, so they still happen under the current session.
            cp.logout()
            _uiState.value = UiState.SignedOut()
        }
    }

    // ---------------------------------------------------------------------
    // Server + connection actions
    // ---------------------------------------------------------------------

    fun selectServer(id: String) {
        // Ignored outside SignedIn; the id is not checked against the server list.
        val s = _uiState.value as? UiState.SignedIn ?: return
        _uiState.value = s.copy(selectedServerId = id)
    }

    /**
     * Toggle the user's pin to v2-only PQC.
     */
    fun setRequirePqcV2(on: Boolean) {
        // Written to the CP client even when signed out, so the pin applies to the next SignedIn
        // state built from cp.
        cp.userRequiresPqcV2 = on
        (_uiState.value as? UiState.SignedIn)?.let {
            _uiState.value = it.copy(requiresPqcV2 = on)
        }
    }

    fun selectTab(t: Tab) {
        (_uiState.value as? UiState.SignedIn)?.let {
            _uiState.value = it.copy(tab = t)
        }
    }

    fun connect() {
        val s = _uiState.value as? UiState.SignedIn ?: return
        // Guards against a double tap: a second call during Connecting returns here.
        if (s.tunnelState != TunnelState.Disconnected) return
        val serverId = s.selectedServerId ?: return

        // Clear any stale verification report before this connect attempt.
        clearVerification()

        // leakReport is cleared along with the verification fields, so a report from the previous
        // session can't show during the new attempt.
        _uiState.value = s.copy(tunnelState = TunnelState.Connecting, leakReport = null)
        viewModelScope.launch {
            // Track the locally-minted pubkey so a failure can still forget it.
            var mintedPub: String? = null
            try {
                val (priv, pub) = KeyGen.mint()
                mintedPub = pub
                // Remembered before cp.connect so that if connect throws, the catch can still
                // forget the key through mintedPub.
                cp.rememberActivePeer(pub) // remembered before connect
                val peer = cp.connect(pub, serverId)
                pendingPrivateKey = priv
                pendingPublicKey = pub
                pendingPeer = peer
                // The state stays Connecting, and the flow continues only when the Activity
                // reports the consent result.
                requestVpnConsent()
                // Continues in onVpnConsentGranted (or onVpnConsentDenied).
            } catch (t: Throwable) {
                // The tunnel is reset to Disconnected with an error set; a sign-out meanwhile,
                // such as a session expiry, is not written over.
                (_uiState.value as? UiState.SignedIn)?.let {
                    _uiState.value = it.copy(
                        tunnelState = TunnelState.Disconnected,
                        errorMessage = t.friendlyError(),
                    )
                }
                // A failed attempt is only forgotten here; revoke happens only in abandonAttempt()
                // and disconnect().
                mintedPub?.let { cp.forgetActivePeer(it) }
                pendingPrivateKey = null
                pendingPublicKey = null
                pendingPeer = null
            }
        }
    }

    /**
     * Cancel a connect attempt that never won consent or never reached
     * Connected: drop the in-flight keys and revoke the device CP-side.
     * Must not run for a live tunnel, since the revoke would end the working
     * session.
     */
    private suspend fun abandonAttempt(pub: String?, peer: PeerConfig?) {
        pendingPrivateKey = null
        pendingPublicKey = null
        pendingPeer = null
        if (pub != null) {
            // Example: attempt_id "" becomes null, and "a1" is passed through unchanged.
            cp.revoke(pub, peer?.attempt_id?.takeIf { it.isNotEmpty() })
            cp.forgetActivePeer(pub)
        }
    }

    fun disconnect() {
        val s = _uiState.value as? UiState.SignedIn ?: return
        // Only a Connected tunnel can be disconnected; Connecting and Disconnecting calls are
        // ignored.
        if (s.tunnelState != TunnelState.Connected) return

        _uiState.value = s.copy(tunnelState = TunnelState.Disconnecting)
        val pubToRevoke = pendingPublicKey
        viewModelScope.launch {
            try {
                withContext(NonCancellable + Dispatchers.IO) { controller.disconnect() }
                if (pubToRevoke != null) {
                    // Reads pendingPeer when this line runs, not when the call began.
                    cp.revoke(pubToRevoke, pendingPeer?.attempt_id?.takeIf { it.isNotEmpty() })
                    cp.forgetActivePeer(pubToRevoke)
                }
                pendingPrivateKey = null
                pendingPublicKey = null
                pendingPeer = null
                (_uiState.value as? UiState.SignedIn)?.let {
                    _uiState.value = it.copy(tunnelState = TunnelState.Disconnected)
                }
            } catch (t: Throwable) {
                // On failure the pending fields are left set, and the state falls back to
                // Disconnected with the snapshot's other values.
                _uiState.value = s.copy(
                    tunnelState = TunnelState.Disconnected,
                    errorMessage = t.friendlyError(),
                )
            }
        }
    }

    // ---------------------------------------------------------------------
    // Permission callback hooks
    // ---------------------------------------------------------------------

    /**
     * Bring up the tunnel once VPN consent is granted. An attempt that can't
     * reach a handshake fails closed and is abandoned.
     */
    fun onVpnConsentGranted() {
        val s = _uiState.value as? UiState.SignedIn ?: return
        val privKey = pendingPrivateKey
        val peer = pendingPeer
        // Consent can arrive with no pending attempt, for example after a session expiry cleared
        // the fields; that case fails at once.
        if (privKey == null || peer == null) {
            _uiState.value = s.copy(
                tunnelState = TunnelState.Disconnected,
                errorMessage = "Internal error: no pending tunnel.",
            )
            return
        }
        val pubKey = pendingPublicKey

        viewModelScope.launch {
            try {
                // Taken before connect(), so only a handshake from this attempt counts; a handshake
                // timestamp older than t0 is rejected.
                val t0 = System.currentTimeMillis()
                withContext(Dispatchers.IO) { controller.connect(peer, privKey) }
                // A tunnel with no handshake is torn down and abandoned, so it never shows
                // Connected.
                if (!awaitHandshake(t0)) {
                    // No handshake: fail closed and hand the device back.
                    withContext(Dispatchers.IO) { controller.disconnect() }
                    abandonAttempt(pubKey, peer)
                    // If the user signed out meanwhile, no state is written over SignedOut.
                    val cur = _uiState.value as? UiState.SignedIn ?: return@launch
                    _uiState.value = cur.copy(
                        tunnelState = TunnelState.Disconnected,
                        errorMessage = "Couldn't get data flowing. The location may be busy, this account may already be in use on another device, or your network is blocking the VPN. Try another location.",
                    )
                    return@launch
                }
                // Probe DNS through the tunnel and evaluate the PQC proof. A
                // strict-mode failure closes the tunnel and surfaces the reason.
                val dnsOutcome = TunnelProbe.dns(cp.vpnNetwork(), peer.dns)
                // handshakeFresh is always true on this path because the handshake above has
                // already succeeded.
                val proof = PqcProofs.evaluate(
                    version = peer.pqc_version,
                    pskFromFinalize = peer.pqc_active,
                    keygenFailed = peer.pqc_keygen_failed,
                    handshakeFresh = true,
                    probe = dnsOutcome,
                    strict = peer.pqc_strict,
                )
                // A non-null strictFailure means the peer demanded strict PQC and the proof
                // failed; the tunnel is then closed rather than kept.
                if (proof.strictFailure != null) {
                    withContext(NonCancellable + Dispatchers.IO) {
                        controller.disconnect()
                    }
                    abandonAttempt(pubKey, peer)
                    val cur = _uiState.value as? UiState.SignedIn ?: return@launch
                    _uiState.value = cur.copy(
                        tunnelState = TunnelState.Disconnected,
                        errorMessage = "Post-quantum protection couldn't be confirmed (${proof.strictFailure}), so the connection was closed. Your settings require it.",
                        leakReport = null,
                    )
                    return@launch
                }
                val cur = _uiState.value as? UiState.SignedIn ?: return@launch
                // Connected is published before the leak checks, because runLeakChecks() only
                // publishes a report while the state is Connected.
                _uiState.value = cur.copy(tunnelState = TunnelState.Connected, errorMessage = null)
                val exitIp = peer.endpoint.substringBefore(":")
                // Falls back to "" when the selected id is not in the loaded list or no list is
                // loaded.
                val serverCode = cur.servers.firstOrNull { it.id == cur.selectedServerId }?.country_code ?: ""
                // Context line on the pinned "Connected" notification.
                val selectedCity = cur.servers.firstOrNull { it.id == cur.selectedServerId }?.city
                controller.showConnectedNotification(selectedCity.orEmpty())
                runLeakChecks(peer.dns, exitIp, serverCode, proof.check, peer.exit_catalog_version)
            } catch (t: Throwable) {
                // Anything thrown after Connected was set, such as in the notification or
                // leak-check setup, must not revoke the working device.
                val alreadyConnected =
                    (_uiState.value as? UiState.SignedIn)?.tunnelState == TunnelState.Connected
                if (!alreadyConnected) {
                    withContext(NonCancellable + Dispatchers.IO) { controller.disconnect() }
                    abandonAttempt(pubKey, peer)
                }
                // Never abandon a live tunnel: it stays Connected, so disconnect() can still take
                // it down. A sign-out meanwhile is not written over.
                val cur = _uiState.value as? UiState.SignedIn ?: return@launch
                _uiState.value = cur.copy(
                    tunnelState = if (alreadyConnected) TunnelState.Connected else TunnelState.Disconnected,
                    errorMessage = t.friendlyError(),
                )
            }
        }
    }

    /**
     * Poll for a completed WireGuard handshake since [since]: up to 20
     * polls, 600 ms apart (~12 s).
     */
    private suspend fun awaitHandshake(since: Long): Boolean {
        // 20 polls × 600 ms gives about 12 s before giving up; the last poll is followed by one
        // more delay.
        repeat(20) {
            val hs = withContext(Dispatchers.IO) { controller.latestHandshakeEpochMillis() }
            // Example: with since = 1,000 and a handshake read back as 1,500, this returns true on
            // that poll.
            if (hs >= since) return true
            delay(600)
        }
        return false
    }

    /**
     * Resets every field recheck() depends on, which disables recheck() until the next successful
     * connect.
     */
    internal fun clearVerification() {
        lastPeerDns = ""
        lastExitIp = ""
        lastExitCountry = ""
        lastPqcCheck = null
        lastCatalogVersion = 0L
    }

    /**
     * Wipes the persisted session (the stored token pair) through the holder; the in-memory
     * tokens stay until logout.
     */
    internal fun clearSessionState() = cp.clearStoredSession()

    fun recheck() {
        // Both a PQC check and a peer DNS must have been captured by an earlier runLeakChecks()
        // call.
        val pqc = lastPqcCheck ?: return
        if (lastPeerDns.isNotEmpty()) {
            runLeakChecks(lastPeerDns, lastExitIp, lastExitCountry, pqc, lastCatalogVersion)
        }
    }

    private fun runLeakChecks(
        peerDns: String,
        exitIp: String,
        exitCountry: String,
        pqc: Check,
        catalogVersion: Long,
    ) {
        // The arguments are stored first so recheck() can replay exactly this run.
        lastPeerDns = peerDns
        lastExitIp = exitIp
        lastExitCountry = exitCountry
        lastPqcCheck = pqc
        lastCatalogVersion = catalogVersion
        (_uiState.value as? UiState.SignedIn)?.let {
            // The old report is cleared right away so the UI shows checks in progress rather than
            // stale results.
            _uiState.value = it.copy(leakReport = null)
        }
        viewModelScope.launch {
            // Any failure in the checks becomes a null report instead of an error message.
            val report: LeakReport? = try {
                LeakCheck.run(cp, controller, peerDns, exitIp, exitCountry, pqc, catalogVersion)
            } catch (_: Throwable) {
                null
            }
            val cur = _uiState.value as? UiState.SignedIn ?: return@launch
            // Only publish the report while the tunnel is still up.
            if (cur.tunnelState == TunnelState.Connected) {
                _uiState.value = cur.copy(leakReport = report)
            }
        }
    }

    /**
     * The abandon runs in the background while the state changes at once; the fields are read
     * before launch because abandonAttempt clears them.
     */
    fun onVpnConsentDenied() {
        val s = _uiState.value as? UiState.SignedIn ?: return
        // No tunnel materialized, so the device minted in connect() is
        // handed back CP-side.
        val pub = pendingPublicKey
        val peer = pendingPeer
        viewModelScope.launch { abandonAttempt(pub, peer) }
        _uiState.value = s.copy(
            tunnelState = TunnelState.Disconnected,
            errorMessage = "VPN permission denied by user.",
        )
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private fun refreshServers() {
        viewModelScope.launch {
            try {
                val servers = cp.listServers()
                (_uiState.value as? UiState.SignedIn)?.let { s ->
                    val defaultId = s.selectedServerId ?: servers.minByOrNull { it.load_pct }?.id
                        ?: servers.firstOrNull()?.id
                    // A refresh that completes after sign-out is discarded.
                    _uiState.value = s.copy(servers = servers, selectedServerId = defaultId)
                }
            } catch (t: Throwable) {
                (_uiState.value as? UiState.SignedIn)?.let { s ->
                    _uiState.value = s.copy(errorMessage = t.friendlyError())
                }
            }
        }
    }

    /**
     * Maps a failure to a user-facing string: typed PQC, catalog and CP errors first, then
     * substring rules on the message.
     */
    private fun Throwable.friendlyError(): String {
        // VPN connect failures; each fails the connect closed.
        when (this) {
            is PqcDerivationException -> return when (rejection) {
                // A missing or downgraded offer is reported differently from a malformed exchange;
                // every other rejection gets the second message.
                DerivationRejection.NOT_OFFERED, DerivationRejection.DOWNGRADED ->
                    "This location didn't offer post-quantum (v2) protection, which your settings require. Try another location."
                else ->
                    "This location sent an invalid post-quantum key exchange. Try another location."
            }
            is PqcException -> return "The post-quantum key exchange failed. Try again."
            is ExitCatalog.CatalogException -> return when (reason) {
                // Listed-identity mismatches are told apart from any other catalog failure, which
                // gets the generic refusal.
                ExitCatalog.Reason.EXIT_NOT_LISTED,
                ExitCatalog.Reason.KEY_NOT_AUTHORIZED,
                ExitCatalog.Reason.ENDPOINT_NOT_AUTHORIZED ->
                    "This location's identity didn't match the signed exit list, so the connection was refused. Try another location."
                else ->
                    "Couldn't verify this location's identity, which your settings require, so the connection was refused."
            }
            is CpApiException -> when (code) {
                "pqc_version_required", "pqc_required" -> return "Please update PeldeTor to connect."
                "pqc_below_minimum", "pqc_unknown_version" ->
                    return "This location failed a security check. Try another location."
                "pqc_downgraded", "exit_key_mismatch", "exit_key_unprovisioned" ->
                    return "This location failed a security check. Try another location."
            }
            else -> Unit
        }
        val msg = message.orEmpty()
        return when {
            // Order matters. Example: "cp api error: rate limited" contains "rate", so it gives
            // "Too many attempts" before the "cp api error:" prefix rule is reached.
            msg.contains("invalid_credentials", ignoreCase = true) ->
                "Wrong email or password."
            msg.contains("rate", ignoreCase = true) ->
                "Too many attempts. Try again in a few minutes."
            msg.startsWith("cp api error:", ignoreCase = true) ->
                "Server error. Try again."
            // Any message containing "http" or "connection" counts as a network error, including
            // ones that mention them only in passing.
            msg.contains("http", ignoreCase = true) ||
                msg.contains("connection", ignoreCase = true) ->
                "Network error. Check your connection."
            // An unmatched non-empty message is shown as it is; only an empty or null message gets
            // the generic text.
            msg.isNotEmpty() -> msg
            else -> "Something went wrong."
        }
    }
}
