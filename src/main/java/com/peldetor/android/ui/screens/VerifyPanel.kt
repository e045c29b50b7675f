/*
 * Draws a card that sums up a leak report: a headline status with a re-check button, the exit IP
 * with an optional country code, and one row per check. A null report shows only a verifying
 * message. The caller owns the report and the re-check callback, so the panel keeps no state of
 * its own.
 */
package com.peldetor.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldetor.android.verify.Check
import com.peldetor.android.verify.LeakReport
import com.peldetor.android.verify.Verdict

/**
 * The headline and the check rows share these three colours, so a status and a matching verdict
 * look alike.
 */
private val GREEN = ollaSuccess
private val RED = Color(0xFFF87171)
private val AMBER = ollaWarn

/**
 * Verification panel. Null report = still verifying; each check is shown
 * as PASS, FAIL or INCONCLUSIVE.
 */
@Composable
fun VerifyPanel(report: LeakReport?, onRecheck: () -> Unit, modifier: Modifier = Modifier) {
    Card(modifier = modifier.fillMaxWidth(), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))) {
        Column(Modifier.padding(16.dp)) {
            if (report == null) {
                Text("Verifying…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // This leaves only the Column lambda, so the card still draws with just the
                // message, and nothing below ever reads a null report.
                return@Column
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // protectedNow is tested first, so a report where both flags are true shows
                // Protected; amber appears only when neither flag is true.
                val (title, color) = when {
                    report.protectedNow -> "✓ Protected" to GREEN
                    report.anyFail -> "⚠ Issues detected" to RED
                    else -> "⚠ Couldn't fully verify" to AMBER
                }
                Text(title, fontWeight = FontWeight.SemiBold, color = color,
                    style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = onRecheck) { Text("Re-check") }
            }
            // An empty exitIp hides the whole row, country included.
            if (report.exitIp.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Your new IP", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        report.exitIp + if (report.exitCountry.isNotEmpty())
                            "  ${report.exitCountry.uppercase()}" else "",
                        fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // Checks appear in report order; an empty list leaves only the spacer.
            for (c in report.checks) CheckRow(c)
        }
    }
}

@Composable
private fun CheckRow(c: Check) {
    // This when has no else branch, so adding a Verdict value will not compile until it gets a
    // case here.
    val (sym, color) = when (c.verdict) {
        Verdict.PASS -> "✓" to GREEN
        Verdict.FAIL -> "✗" to RED
        Verdict.INCONCLUSIVE -> "?" to AMBER
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed width keeps labels aligned whatever the symbol's width.
        Text(sym, color = color, fontWeight = FontWeight.Bold, modifier = Modifier.width(24.dp))
        Text(c.label, modifier = Modifier.weight(1f))
        Text(c.reason, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}
