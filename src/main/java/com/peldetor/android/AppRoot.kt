/*
 * Renders the app's root UI from the view model's observed state: a sign-in screen while signed
 * out, or a scaffold with a bottom navigation bar and one of three tab screens while signed in.
 * Every user action goes back to the view model as a method call, and the next state it emits
 * recomposes this tree, so the function keeps no state of its own. Its only direct side effect is
 * starting a view intent from the home screen.
 */
package com.peldetor.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.peldetor.android.ui.screens.HomeScreen
import com.peldetor.android.ui.screens.LocationsScreen
import com.peldetor.android.ui.screens.OllaBottomNav
import com.peldetor.android.ui.screens.SettingsScreen
import com.peldetor.android.ui.screens.SignInScreen
import com.peldetor.android.ui.screens.Tab
import com.peldetor.android.ui.screens.TunnelState

@Composable
fun AppRoot(vm: StandVpnViewModel) {
    // The context is read here during composition because the open-store callback runs later,
    // outside composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // Each new state value triggers recomposition, and the delegate means each read sees the
    // latest value.
    val uiState by vm.uiState.collectAsState()
    when (val s = uiState) {
        is UiState.SignedOut ->
            SignInScreen(isLoading = s.inFlight, error = s.errorMessage, onSignIn = vm::signIn)

        is UiState.SignedIn -> {
            Scaffold(
                bottomBar = { OllaBottomNav(current = s.tab, onSelect = vm::selectTab) },
            ) { padding ->
                val mod = Modifier.fillMaxSize().padding(padding)
                // The tab held in state picks which screen fills the area, and the scaffold
                // padding keeps that screen clear of the bottom bar.
                when (s.tab) {
                    Tab.Home -> Box(mod, contentAlignment = Alignment.TopStart) {
                        // This is null when no server id matches, for example when nothing is
                        // selected yet, and HomeScreen then receives null.
                        val server = s.servers.firstOrNull { it.id == s.selectedServerId }
                        // The toggle checks the tunnel state captured in this composition, so any
                        // state other than Connected, including an in-progress one, calls connect.
                        HomeScreen(
                            state = s.tunnelState,
                            selectedServer = server,
                            onToggleConnect = {
                                if (s.tunnelState == TunnelState.Connected) vm.disconnect() else vm.connect()
                            },
                            onOpenLocations = { vm.selectTab(Tab.Locations) },
                            leakReport = s.leakReport,
                            usageToday = s.usageToday,
                            onRecheck = vm::recheck,
                            updateVersion = s.newerVersion,
                            onOpenUpdate = {
                                ctx.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://login.example/"),
                                    ),
                                )
                            },
                            error = s.errorMessage,
                        )
                    }

                    Tab.Locations -> Box(mod, contentAlignment = Alignment.TopStart) {
                        // Choosing a server stores the selection first and then switches to Home,
                        // so the home screen shows the new choice.
                        LocationsScreen(
                            servers = s.servers,
                            selectedServerId = s.selectedServerId,
                            onSelect = { id -> vm.selectServer(id); vm.selectTab(Tab.Home) },
                        )
                    }

                    Tab.Settings -> Box(mod, contentAlignment = Alignment.TopStart) {
                        // Back only switches the tab in state, because tabs are not kept on a
                        // navigation back stack.
                        SettingsScreen(
                            versionName = BuildConfig.VERSION_NAME,
                            onBack = { vm.selectTab(Tab.Home) },
                            onSignOut = vm::signOut,
                            requirePqcV2 = s.requiresPqcV2,
                            onRequirePqcV2Change = vm::setRequirePqcV2,
                        )
                    }
                }
            }
        }
    }
}
