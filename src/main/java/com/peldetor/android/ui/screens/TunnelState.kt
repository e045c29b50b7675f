package com.peldetor.android.ui.screens

/** Connection state of the tunnel. */
enum class TunnelState { Disconnected, Connecting, Connected, Disconnecting }
