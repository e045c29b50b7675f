/*
 * Shared colour constants, helpers that turn a two-letter country code into a flag emoji or a
 * display name, and Canvas-drawn glyphs for a power button and the bottom navigation bar.
 * OllaBottomNav builds one NavigationBarItem per Tab and gives each glyph a tint based on whether
 * that tab equals current. Taps go out through onSelect, and the caller keeps the selected-tab
 * state. All glyph geometry is given as fractions of the canvas's smaller side, so the shapes
 * scale with the requested dp.
 */
package com.peldetor.android.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared visual tokens and small UI helpers.
val ollaSuccess = Color(0xFF34D399)
val ollaSuccessInk = Color(0xFF04120C)
val ollaWarn = Color(0xFFEA9A3E)
val ollaDim = Color(0xFF6E6E7C)

/**
 * Builds a pair of Unicode regional indicator symbols from 0x1F1E6 upward, e.g. "de" becomes "DE",
 * then 'D'-'A'=3 gives 0x1F1E9 and 'E' gives 0x1F1EA. Any input that is not exactly two A–Z
 * letters after trimming, including empty, comes back only trimmed and uppercased.
 */
fun flagEmoji(cc: String): String {
    val up = cc.trim().uppercase()
    if (up.length != 2 || up.any { it !in 'A'..'Z' }) return up
    val a = 0x1F1E6 + (up[0] - 'A')
    val b = 0x1F1E6 + (up[1] - 'A')
    // Character.toChars returns a surrogate pair here because these code points lie above the
    // Basic Multilingual Plane.
    return String(Character.toChars(a)) + String(Character.toChars(b))
}

/**
 * Both "GB" and "UK" map to the same name, and any unlisted code, including an empty one, falls
 * back to the trimmed uppercase input.
 */
fun countryName(cc: String): String = when (cc.trim().uppercase()) {
    "US" -> "United States"
    "CA" -> "Canada"
    "GB", "UK" -> "United Kingdom"
    "DE" -> "Germany"
    "FR" -> "France"
    "NL" -> "Netherlands"
    "JP" -> "Japan"
    "SG" -> "Singapore"
    "AU" -> "Australia"
    "IN" -> "India"
    "BR" -> "Brazil"
    "SE" -> "Sweden"
    "CH" -> "Switzerland"
    "IT" -> "Italy"
    "ES" -> "Spain"
    else -> cc.trim().uppercase()
}

/** The shared bold, rounded power glyph (ring with a top notch). */
@Composable
fun PowerGlyph(
    tint: Color,
    modifier: Modifier = Modifier,
    dp: Int = 56,
) {
    Canvas(modifier = modifier.size(dp.dp)) {
        val s = size.minDimension
        // Inset and stroke width are both 9% of the side, so the round-capped stroke stays inside
        // the canvas.
        val pad = s * 0.09f
        val sw = s * 0.09f
        // Angles run clockwise from three o'clock, so -60° sweeping 300° ends at 240° and leaves a
        // 60° gap centred on the top (-90°).
        drawArc(
            color = tint,
            startAngle = -60f,
            sweepAngle = 300f,
            useCenter = false,
            topLeft = Offset(pad, pad),
            size = Size(s - pad * 2f, s - pad * 2f),
            style = Stroke(width = sw, cap = StrokeCap.Round),
        )
        // The stem runs down through that gap, from just below the top edge to 42% of the height.
        drawLine(
            color = tint,
            start = Offset(s / 2f, pad * 0.4f),
            end = Offset(s / 2f, s * 0.42f),
            strokeWidth = sw,
            cap = StrokeCap.Round,
        )
    }
}

// Bottom-nav glyphs drawn in the app's bold-rounded style.

@Composable
private fun HomeGlyph(tint: Color, dp: Int = 22) {
    Canvas(Modifier.size(dp.dp)) {
        val s = size.minDimension; val sw = s * 0.09f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round)
        // Roof and house outline share one path
        val path = Path().apply {
            // The roof is a chevron up to the apex, and a second moveTo starts a separate subpath
            // so the walls and floor do not join the roof line.
            moveTo(s * 0.16f, s * 0.5f); lineTo(s * 0.5f, s * 0.16f); lineTo(s * 0.84f, s * 0.5f)
            moveTo(s * 0.26f, s * 0.46f); lineTo(s * 0.26f, s * 0.84f)
            lineTo(s * 0.74f, s * 0.84f); lineTo(s * 0.74f, s * 0.46f)
        }
        drawPath(path, tint, style = stroke)
    }
}

@Composable
private fun GlobeGlyph(tint: Color, dp: Int = 22) {
    Canvas(Modifier.size(dp.dp)) {
        val s = size.minDimension; val sw = s * 0.08f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round)
        val r = s * 0.36f; val c = Offset(s / 2f, s / 2f)
        drawCircle(tint, radius = r, center = c, style = stroke)
        drawLine(tint, Offset(s * 0.14f, s / 2f), Offset(s * 0.86f, s / 2f), strokeWidth = sw)
        // This arc and the next share one bounding box, 36% wide and 72% tall, and draw its left
        // and right halves, which together form the meridian ellipse.
        drawArc(tint, 90f, 180f, false, topLeft = Offset(s * 0.32f, s * 0.14f), size = Size(s * 0.36f, s * 0.72f), style = stroke)
        drawArc(tint, -90f, 180f, false, topLeft = Offset(s * 0.32f, s * 0.14f), size = Size(s * 0.36f, s * 0.72f), style = stroke)
    }
}

@Composable
private fun SlidersGlyph(tint: Color, dp: Int = 22) {
    Canvas(Modifier.size(dp.dp)) {
        val s = size.minDimension; val sw = s * 0.08f
        listOf(0.3f, 0.5f, 0.7f).forEachIndexed { i, y ->
            drawLine(tint, Offset(s * 0.16f, s * y), Offset(s * 0.84f, s * y), strokeWidth = sw, cap = StrokeCap.Round)
            // The middle slider's knob sits at the left and the outer two sit at the right, giving
            // the staggered look.
            val knobX = if (i == 1) 0.34f else 0.66f
            drawCircle(tint, radius = s * 0.07f, center = Offset(s * knobX, s * y))
        }
    }
}

/** Bottom navigation: bold-lined glyphs + labels, active in the primary colour, else muted. */
@Composable
fun OllaBottomNav(current: Tab, onSelect: (Tab) -> Unit) {
    val colors = NavigationBarItemDefaults.colors(
        selectedIconColor = MaterialTheme.colorScheme.primary,
        selectedTextColor = MaterialTheme.colorScheme.primary,
        indicatorColor = MaterialTheme.colorScheme.primaryContainer,
        unselectedIconColor = ollaDim,
        unselectedTextColor = ollaDim,
    )
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        // A local RowScope extension lets each NavigationBarItem be placed inside the bar while
        // capturing current, onSelect and colors.
        @Composable
        fun RowScope.item(tab: Tab, label: String, glyph: @Composable (Color) -> Unit) {
            val sel = current == tab
            // The Canvas glyphs paint only with the tint they are given, so the icon colours in
            // colors do not reach them, and this tint mirrors those colours by hand.
            val tint = if (sel) MaterialTheme.colorScheme.primary else ollaDim
            NavigationBarItem(
                selected = sel, onClick = { onSelect(tab) },
                icon = { glyph(tint) },
                label = { Text(label, fontSize = 11.sp) },
                colors = colors,
            )
        }
        item(Tab.Home, "Home") { HomeGlyph(it) }
        item(Tab.Locations, "Locations") { GlobeGlyph(it) }
        item(Tab.Settings, "Settings") { SlidersGlyph(it) }
    }
}
