/*
 * Stand-in for WireGuard's GoBackend (a device: the real one needs Android's tun and the native
 * libwg-go). Same class name, so on the test class path it shadows the tunnel AAR's GoBackend.
 * It keeps the config it is given, reports a handshake at bring-up time for each peer and drives
 * Tunnel.onStateChange like the real backend. No packets move.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import java.util.concurrent.ConcurrentHashMap

@Suppress("UNUSED_PARAMETER")
class GoBackend(context: Context) : Backend {

    override fun getRunningTunnelNames(): Set<String> = configs.keys.toSet()

    override fun getState(tunnel: Tunnel): Tunnel.State =
        if (configs.containsKey(tunnel.name)) Tunnel.State.UP else Tunnel.State.DOWN

    /** The held config's peers, each with the handshake time recorded at bring-up. */
    override fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        val cfg = configs[tunnel.name] ?: return stats
        val at = handshakes[tunnel.name] ?: 0L
        for (peer in cfg.peers) stats.add(peer.publicKey, 0L, 0L, at)
        return stats
    }

    override fun getVersion(): String = "stand-in"

    override fun isAlwaysOn(): Boolean = alwaysOn

    override fun isLockdownEnabled(): Boolean = lockdown ?: throw UnsupportedOperationException("lockdown unknown")

    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = if (state == Tunnel.State.TOGGLE) {
            if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        if (target == Tunnel.State.UP) {
            val cfg = config ?: configs[tunnel.name]
                ?: throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            configs[tunnel.name] = cfg
            handshakes[tunnel.name] = System.currentTimeMillis()
            lastConfig = cfg
        } else {
            configs.remove(tunnel.name)
            handshakes.remove(tunnel.name)
        }
        tunnel.onStateChange(target)
        return target
    }

    companion object {
        /** Configs of the tunnels that are up, by tunnel name (shared by every instance). */
        @JvmStatic val configs: MutableMap<String, Config> = ConcurrentHashMap()
        private val handshakes: MutableMap<String, Long> = ConcurrentHashMap()

        /** The config most recently brought up (kept after DOWN, for tests to inspect). */
        @JvmStatic @Volatile var lastConfig: Config? = null

        /** The device's Always-on VPN and lockdown settings; a null lockdown can't be read. */
        @JvmStatic @Volatile var alwaysOn: Boolean = false
        @JvmStatic @Volatile var lockdown: Boolean? = false

        /** Forget every tunnel and [lastConfig]; both settings off. */
        @JvmStatic fun reset() {
            configs.clear(); handshakes.clear(); lastConfig = null
            alwaysOn = false; lockdown = false
        }
    }
}
