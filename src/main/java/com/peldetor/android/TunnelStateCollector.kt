/*
 * Mirrors tunnel backend state into the signed-in UI state and ignores updates while signed out.
 */
package com.peldetor.android

import com.peldetor.android.ui.screens.TunnelState
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects tunnel state updates and maintains the UI state.
 */
private class TunnelStateCollector(
    private val viewModel: StandVpnViewModel,
) : FlowCollector<Tunnel.State> {
    override suspend fun emit(value: Tunnel.State) {
        // Only SignedIn holds a tunnel state, so other states return early.
        val cur = viewModel._uiState.value as? UiState.SignedIn ?: return
        val newTs = when (value) {
            // UP and TOGGLE keep the current state, so only DOWN can change it.
            Tunnel.State.UP -> cur.tunnelState
            Tunnel.State.DOWN -> {
                // Pending keys, peer and verification are cleared only when a connected or
                // disconnecting tunnel goes down.
                if (cur.tunnelState == TunnelState.Connected || cur.tunnelState == TunnelState.Disconnecting) {
                    viewModel.pendingPrivateKey = null
                    viewModel.pendingPublicKey = null
                    viewModel.pendingPeer = null
                    viewModel.clearVerification()
                }
                TunnelState.Disconnected
            }
            Tunnel.State.TOGGLE -> cur.tunnelState
        }
        // The UI state is written only on change, which is always to Disconnected (e.g. Connected
        // to Disconnected), so the leak report is dropped.
        if (cur.tunnelState != newTs) {
            viewModel._uiState.value = cur.copy(
                tunnelState = newTs,
                leakReport = if (newTs == TunnelState.Connected) cur.leakReport else null,
            )
        }
    }
}
