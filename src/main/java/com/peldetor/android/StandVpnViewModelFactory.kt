/*
 * Lets the lifecycle provider build StandVpnViewModel from the client holder, tunnel controller
 * and consent callback given at construction.
 */
package com.peldetor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.peldetor.android.data.CpClientHolder
import com.peldetor.android.tunnel.TunnelController

/**
 * Manual factory that builds [StandVpnViewModel] from its dependencies.
 */
class StandVpnViewModelFactory(
    private val cp: CpClientHolder,
    private val controller: TunnelController,
    private val requestVpnConsent: () -> Unit,
) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and always returns a StandVpnViewModel, so the cast to T can't be
     * checked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return StandVpnViewModel(cp, controller, requestVpnConsent) as T
    }
}
