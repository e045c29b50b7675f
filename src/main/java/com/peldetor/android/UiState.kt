/*
 * Holds the screen state as one of two shapes: signed out, with only a loading flag and an error,
 * or signed in, with tunnel, servers, selection, tab and account data. Every field has a default,
 * so a bare constructor call gives a usable starting state.
 */
package com.peldetor.android

import com.peldetor.android.cp.BandwidthToday
import com.peldetor.android.data.Server
import com.peldetor.android.ui.screens.Tab
import com.peldetor.android.ui.screens.TunnelState
import com.peldetor.android.verify.LeakReport

sealed class UiState {
    data class SignedOut(
        val inFlight: Boolean = false,
        val errorMessage: String? = null,
    ) : UiState()

    /**
     * Nothing here checks that selectedServerId matches an entry in servers.
     */
    data class SignedIn(
        val tunnelState: TunnelState = TunnelState.Disconnected,
        val servers: List<Server> = emptyList(),
        val selectedServerId: String? = null,
        val errorMessage: String? = null,
        val tab: Tab = Tab.Home,
        /** Today's bandwidth usage, or null if not known. */
        val usageToday: BandwidthToday? = null,
        /** Latest leak test report, or null if none. */
        val leakReport: LeakReport? = null,
        /** Version of an available update, or null if none. */
        val newerVersion: String? = null,
        /** Whether the account requires PQC v2. */
        val requiresPqcV2: Boolean = false,
    ) : UiState()
}
