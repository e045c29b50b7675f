/*
 * Disconnects the view model's tunnel controller through a single call.
 */
package com.peldetor.android

private class ConsentDisconnectOne(
    private val viewModel: StandVpnViewModel,
) {
    suspend fun run() {
        viewModel.controller.disconnect()
    }
}
