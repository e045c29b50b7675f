/*
 * Disconnects the view model's tunnel controller through a single call.
 */
package com.peldetor.android

private class ConsentDisconnectTwo(
    private val viewModel: StandVpnViewModel,
) {
    suspend fun run() {
        viewModel.controller.disconnect()
    }
}
