/*
 * Wraps content in a Material 3 theme whose colour scheme is chosen on each composition. On
 * Android 12 or later, when requested, colours come from the device's dynamic scheme. Otherwise
 * the theme uses a fixed dark palette or a light scheme. Corner radii are the same whichever
 * scheme is chosen.
 */
package com.peldetor.android.ui.theme

import android.os.Build
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Private palette read by DarkColors and the public text colours below; changing one value
 * recolours every role mapped to it.
 */
private val PqcViolet        = Color(0xFF7C5CFF)
private val PqcVioletCtr     = Color(0xFF2A2340)
private val PqcCanvas        = Color(0xFF0B0B12)
private val PqcSurface       = Color(0xFF14141C)
private val PqcSurfaceVar    = Color(0xFF22222D)
private val PqcText          = Color(0xFFECECF2)
private val PqcTextMuted     = Color(0xFFA8A8B6)
private val PqcDanger        = Color(0xFFF87171)

/**
 * Public colours for screens that paint outside the colour scheme roles; the teals stay readable
 * on the dark surface.
 */
val Teal          = Color(0xFF2DD4BF)
val TealSoft      = Color(0xFF99F6E4)
val TextPrimary   = PqcText
val TextSecondary = PqcTextMuted

/**
 * Only primary is overridden; every other role keeps the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2563EB),
)

/**
 * Roles not listed here fall back to the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary            = PqcViolet,
    onPrimary          = Color.White,
    primaryContainer   = PqcVioletCtr,
    onPrimaryContainer = PqcText,

    background   = PqcCanvas,
    onBackground = PqcText,

    surface             = PqcSurface,
    onSurface           = PqcText,
    surfaceVariant      = PqcSurfaceVar,
    onSurfaceVariant    = PqcTextMuted,

    error = PqcDanger,
    outline = Color(0xFF3A3A46),
)

/**
 * StandVPN theme. Defaults to dark; pass darkTheme = isSystemInDarkTheme()
 * to follow the system. Dynamic colour is off by default.
 */
@Composable
fun StandVpnTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // The SDK check guards the dynamic scheme builders, which need API 31; on older devices
        // dynamicColor = true falls through to the fixed schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // Example: dynamicColor = false with darkTheme = true gives DarkColors; darkTheme = false
        // gives LightColors.
        darkTheme -> DarkColors
        else -> LightColors
    }

    // Small, medium and large shapes get 8, 12 and 14 dp corners; extraSmall and extraLarge keep
    // the Shapes defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes(
            small  = RoundedCornerShape(8.dp),
            medium = RoundedCornerShape(12.dp),
            large  = RoundedCornerShape(14.dp),
        ),
        content = content,
    )
}
