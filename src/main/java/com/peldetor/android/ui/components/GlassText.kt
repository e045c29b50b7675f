/*
 * A plain Text in the given colour and style, the text counterpart of GlassCard.
 */
package com.peldetor.android.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

@Composable
fun GlassText(
    text: String,
    color: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    Text(text, modifier = modifier, color = color, style = style)
}
