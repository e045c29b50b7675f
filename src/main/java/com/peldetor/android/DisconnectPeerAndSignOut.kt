/*
 * Closes the local tunnel and the server-side peer, then marks the still signed-in UI as
 * Disconnected and clears pending state.
 */
package com.peldetor.android

import com.peldetor.android.ui.screens.TunnelState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class DisconnectPeerAndSignOut(
    private val pub: String?,
    private val viewModel: StandVpnViewModel,
    private val cur: UiState.SignedIn,
) {
    suspend fun run() {
        // A local failure is ignored, so peer cleanup and reset still run.
        runCatching { withContext(Dispatchers.IO) { DisconnectInIo(viewModel).run() } }
        if (pub != null) {
            // Only the server disconnect is guarded; forgetting the peer runs even after it fails.
            kotlin.runCatching { viewModel.cp.disconnect(pub) }
            viewModel.cp.forgetActivePeer(pub)
        }
        viewModel.clearVerification()
        viewModel._uiState.value = cur.copy(
            tunnelState = TunnelState.Disconnected,
            leakReport = null,
        )
        viewModel.pendingPrivateKey = null
        viewModel.pendingPublicKey = null
        viewModel.pendingPeer = null
    }
}
