/*
 * Disconnects the view model's tunnel controller; ExpirySignOut runs it on expiry.
 */
package com.peldetor.android

internal class ExpiryDisconnect(
    private val viewModel: StandVpnViewModel,
) {
    suspend fun run() {
        viewModel.controller.disconnect()
    }
}
