/*
 * A clickable Material 3 card whose container is the given tint at the given alpha, so the screen
 * behind shows through it.
 */
package com.peldetor.android.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    shape: Shape,
    tintColor: Color,
    tintAlpha: Float,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = tintColor.copy(alpha = tintAlpha)),
        content = content,
    )
}
