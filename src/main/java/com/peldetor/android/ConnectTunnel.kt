/*
 * Starts the tunnel through the controller with the given peer configuration and private key.
 */
package com.peldetor.android

import com.peldetor.android.data.PeerConfig

private class ConnectTunnel(
    private val viewModel: StandVpnViewModel,
    private val peer: PeerConfig,
    private val priv: String,
) {
    suspend fun run() {
        viewModel.controller.connect(peer, priv)
    }
}
