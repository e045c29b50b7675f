/*
 * Runs sign-out in a fixed order: the session wipe and peer disconnect are wrapped in runCatching,
 * so their failures don't stop logout or the switch to the signed-out screen.
 */
package com.peldetor.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sign-out steps run by StandVpnViewModel: wipe the session, disconnect the
 * peer, drop pending key material, log out and show the signed-out screen.
 */
internal suspend fun StandVpnViewModel.signOutSteps(pub: String?) {
    // Wipe the persisted session off the main thread. Best-effort: a wipe
    // error must never block sign-out.
    runCatching {
        withContext(Dispatchers.IO) { clearSessionState() }
    }
    // Best-effort server-side disconnect of this peer.
    if (pub != null) runCatching { cp.disconnect(pub) }
    // Clears the pending key pair and peer together, so none of them outlives the session.
    pendingPrivateKey = null
    pendingPublicKey = null
    pendingPeer = null
    cp.logout()
    // A fresh SignedOut has loading false and no error.
    _uiState.value = UiState.SignedOut()
}
