package com.peldetor.android.ui.screens

import androidx.compose.ui.graphics.Color

/** Hero colours and its two labels. */
internal data class HeroSpec(val fill: Color, val ink: Color, val label: String, val sub: String)
