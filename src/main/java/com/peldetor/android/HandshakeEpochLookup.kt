/*
 * Reads the controller's latest handshake time in epoch milliseconds.
 */
package com.peldetor.android

private class HandshakeEpochLookup(
    private val viewModel: StandVpnViewModel,
) {
    suspend fun run(): Long = viewModel.controller.latestHandshakeEpochMillis()
}
