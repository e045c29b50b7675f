/*
 * Disconnects the controller; DisconnectPeerAndSignOut runs it on the IO dispatcher.
 */
package com.peldetor.android

internal class DisconnectInIo(
    private val viewModel: StandVpnViewModel,
) {
    suspend fun run() {
        viewModel.controller.disconnect()
    }
}
