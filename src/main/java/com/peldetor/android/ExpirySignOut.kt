/*
 * Handles session expiry: disconnects the tunnel on the IO dispatcher, then shows the signed-out
 * screen and drops pending keys and peer.
 */
package com.peldetor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ExpirySignOut(
    private val viewModel: StandVpnViewModel,
) {
    suspend fun run() {
        // Any failure is swallowed, so sign-out still happens.
        runCatching { withContext(Dispatchers.IO) { ExpiryDisconnect(viewModel).run() } }
        viewModel._uiState.value = UiState.SignedOut(errorMessage = "Your session expired. Please sign in again.")
        viewModel.pendingPrivateKey = null
        viewModel.pendingPublicKey = null
        viewModel.pendingPeer = null
    }
}
