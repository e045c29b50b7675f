/*
 * Manages one WireGuard tunnel per process through GoBackend and publishes its state. connect
 * builds an Interface and a Peer from a PeerConfig, checks the optional pre-shared key and, when a
 * catalog version is set, the peer key, and then asks the backend to bring the tunnel up.
 * disconnect asks the backend to take it down. The backend reports changes through the tunnel
 * object's onStateChange, which updates the StateFlow and clears the connected notification on
 * DOWN. Instances come only from get, which keeps one per process.
 */
package com.peldetor.android.tunnel

import android.content.Context
import android.util.Log
import com.peldetor.android.crypto.ExitCatalog
import com.peldetor.android.data.PeerConfig
import com.peldetor.android.data.PqcPolicy
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thin wrapper around com.wireguard.android.backend.GoBackend.
 *
 * Exposes the tunnel's Tunnel.State as a StateFlow.
 */
class TunnelController private constructor(appContext: Context) {

    private val backend: Backend = GoBackend(appContext)
    private val packageName = appContext.packageName
    /** App context retained so the state callback can clear the notification. */
    private val ctx: Context = appContext

    /**
     * The single tunnel managed by this controller. Its onStateChange drives
     * the StateFlow; `backend.setState(tunnel, UP / DOWN)` toggles it and
     * `backend.getStatistics(tunnel)` reads its peers.
     */
    private val _state = MutableStateFlow(Tunnel.State.DOWN)
    val state: StateFlow<Tunnel.State> = _state.asStateFlow()

    /**
     * The backend identifies the tunnel by this object and its name, and delivers each new state
     * through onStateChange. The state flow and isUp see only what arrives here.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {
            Log.i(TAG, "tunnel onStateChange -> $newState")
            _state.value = newState
            // Clear the "connected" notification whenever the tunnel goes down,
            // whatever the cause.
            if (newState == Tunnel.State.DOWN) TunnelNotification.hide(ctx)
        }
    }

    /**
     * Whether the OS lockdown (block connections without VPN) is enabled.
     * Best-effort: null when the backend can't answer.
     */
    fun isLockdownEnabled(): Boolean? = try {
        // Any Throwable, not only checked exceptions, becomes null, so callers can tell "unknown"
        // apart from false.
        backend.isLockdownEnabled()
    } catch (t: Throwable) {
        Log.w(TAG, "isLockdownEnabled unavailable: ${t.message}"); null
    }

    fun isAlwaysOn(): Boolean? = try {
        backend.isAlwaysOn()
    } catch (t: Throwable) {
        Log.w(TAG, "isAlwaysOn unavailable: ${t.message}"); null
    }

    /**
     * Show the user-visible "connected" notification (exit location + a
     * Disconnect action).
     */
    fun showConnectedNotification(location: String) = TunnelNotification.show(ctx, location)

    /**
     * Bring the tunnel UP using the given private key and peer configuration.
     */
    fun connect(peer: PeerConfig, privateKeyBase64: String) {
        Log.i(TAG, "connect: server_pub_key=${peer.server_pub_key.take(8)}... endpoint=${peer.endpoint}")

        // The parse calls throw on malformed input. connect catches nothing, so those errors reach
        // the caller before the backend is touched.
        val iface = Interface.Builder()
            .parsePrivateKey(privateKeyBase64)
            .parseAddresses("${peer.assigned_ip}/32")
            .also { if (peer.dns.isNotBlank()) it.parseDnsServers(peer.dns) }
            // Keep this app out of its own tunnel.
            .excludeApplications(setOf(packageName))
            .build()

        // Allowed IPs come from the peer config; blank means full tunnel.
        val allowedIPs = peer.allowed_ips.ifBlank { "0.0.0.0/0" }
        Log.i(TAG, "allowed_ips (cp-driven): $allowedIPs")

        val peerCfg = Peer.Builder()
            .parsePublicKey(peer.server_pub_key)
            .parseEndpoint(peer.endpoint)
            .parseAllowedIPs(allowedIPs)
            // Keepalive keeps the NAT mapping warm and drives handshakes.
            .setPersistentKeepalive(25)
            .also {
                // Install the pre-shared key when one is provided, refusing
                // anything that isn't a valid 32-byte key.
                if (peer.preshared_key_hex.isNotBlank()) {
                    // check throws IllegalStateException when isValidPskHex rejects the value, so
                    // connect stops before setState. A blank value skips the PSK entirely.
                    check(PqcPolicy.isValidPskHex(peer.preshared_key_hex)) {
                        "pre-shared key is not 32 bytes"
                    }
                    it.setPreSharedKey(Key.fromHex(peer.preshared_key_hex))
                }
            }
            .also {
                // Telemetry without key material: the PQC version and whether a
                // PSK was installed on the WG peer.
                Log.i(
                    TAG,
                    "connect: pqc_version=${peer.pqc_version} psk_installed=${peer.preshared_key_hex.isNotBlank()}",
                )
            }
            .build()

        // Tamper guard: when a catalog version is present, the WireGuard peer key
        // must byte-equal the catalog-authorized exit key.
        if (peer.exit_catalog_version > 0) {
            // The check fails when std64 returns null or when its bytes differ anywhere from the
            // parsed peer key. Because it throws before setState, the backend is never asked to go
            // UP with that peer.
            val catalogKey = ExitCatalog.std64(peer.server_pub_key)
            check(catalogKey != null && catalogKey.contentEquals(peerCfg.publicKey.bytes)) {
                "WireGuard peer key differs from the catalog-authorized exit key"
            }
        }

        val cfg = Config.Builder()
            .setInterface(iface)
            .addPeer(peerCfg)
            .build()

        // The flow is not updated here; it changes only when the backend later calls
        // onStateChange. Exceptions from setState propagate to the caller.
        backend.setState(tunnel, Tunnel.State.UP, cfg)
    }

    /**
     * Epoch millis of the most recent WireGuard handshake for the tunnel (max
     * across peers), or 0 if no handshake has completed yet.
     * Best-effort: 0 on any error.
     */
    fun latestHandshakeEpochMillis(): Long = try {
        val stats = backend.getStatistics(tunnel)
        // Peers without statistics count as 0. For example, peers reporting 1700 and null give
        // 1700, and with no peers maxOfOrNull yields null, so the result is 0.
        stats.peers().maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
    } catch (t: Throwable) {
        Log.w(TAG, "getStatistics failed: ${t.message}"); 0L
    }

    fun disconnect() {
        Log.i(TAG, "disconnect")
        // Wrap in runCatching so a failing backend call never crashes.
        runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            .onFailure { Log.w(TAG, "disconnect: backend.setState(DOWN) threw: ${it.message}") }
    }

    /**
     * Reflects only the last state delivered by the callback, so it stays false between connect
     * and the UP callback.
     */
    fun isUp(): Boolean = _state.value == Tunnel.State.UP

    companion object {
        private const val TAG = "TunnelController"
        private const val TUNNEL_NAME = "StandVPN"

        // Single instance per process.
        @Volatile private var instance: TunnelController? = null

        fun get(context: Context): TunnelController =
            instance ?: synchronized(this) {
                // Double-checked locking: the volatile read skips the lock once an instance
                // exists, and the second read under the lock stops two threads from each building
                // one. The application context is stored so that no Activity is retained.
                instance ?: TunnelController(context.applicationContext).also { instance = it }
            }
    }
}
