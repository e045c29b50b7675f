/*
 * Renders the settings page as one scrolling column. It has a protection section with a card that
 * sends the user to the system VPN settings and a card holding the post-quantum switch, then a
 * transparency card, an account section with sign-out, and a centered version footer. The screen
 * keeps no state of its own. Navigation, sign-out and the switch value all come from the caller
 * through parameters and callbacks, so the caller decides what each action does.
 */
package com.peldetor.android.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Default values let callers leave out the post-quantum switch wiring; with the defaults the
 * switch shows off and its changes go nowhere.
 */
@Composable
fun SettingsScreen(
    versionName: String,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
    requirePqcV2: Boolean = false,
    onRequirePqcV2Change: (Boolean) -> Unit = {},
) {
    // Read during composition so the button handler below can start a system activity with it.
    val context = LocalContext.current
    // Scroll is applied before padding, so the 24 dp inset lies inside the scrollable area and
    // scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Spacer(Modifier.height(0.dp))
            Text("Settings", style = MaterialTheme.typography.headlineSmall)
        }

        Spacer(Modifier.height(16.dp))
        Text("PROTECTION", style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.09f)),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Kill switch (Always-on VPN)", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Android manages the kill switch. In system settings, turn on \"Always-on VPN\" and \"Block connections without VPN\" for PeldeTor so no traffic leaves the device unless the tunnel is up.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // Keyed on the context, so the click handler is rebuilt only when the context
                // changes, not on every recomposition.
                val open = remember(context) {
                    {
                        // Any failure to launch, such as no activity handling the VPN settings
                        // action, is swallowed, and the click then does nothing visible.
                        runCatching {
                            // NEW_TASK lets the launch work even when the context is not an
                            // Activity.
                            context.startActivity(
                                Intent(Settings.ACTION_VPN_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                        // Returning Unit drops the Result from runCatching, so the lambda matches
                        // Button's onClick type.
                        Unit
                    }
                }
                Button(onClick = open) { Text("Open VPN settings") }
            }
        }

        Spacer(Modifier.height(10.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.09f)),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A weight of 1 gives the label all the width the switch leaves, which pins
                    // the switch to the right edge.
                    Text(
                        "Require post-quantum (v2)",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // The switch shows requirePqcV2 and only reports taps, so it moves only after
                    // the caller passes back the new value.
                    Switch(checked = requirePqcV2, onCheckedChange = onRequirePqcV2Change)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "When on, PeldeTor connects only if the location completes the current post-quantum key exchange (v2) and its identity is verified against the signed exit list. Otherwise the connection is refused instead of falling back to older protection.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.09f)),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Transparency", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text(
                    "What's in this build of the app (all open source) and how the relay sees only encrypted data.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("ACCOUNT", style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        // Runs the caller's sign-out callback directly, with no confirmation step on this screen.
        OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
        Spacer(Modifier.height(28.dp))
        // versionName is shown as given after the app name, on a monospace line centered across
        // the full width.
        Text(
            "PeldeTor $versionName",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(2.dp))
        // Uses the same muted, centered monospace styling as the version line so the two read as
        // one footer block.
        Text(
            "vpn.example",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
