/*
 * Draws the main VPN screen as one stateless Compose function, built from the parameters it is
 * given. Every user action goes out through the callbacks the caller passes in. The tunnel state
 * and the chosen server together pick a HeroSpec first, and both the central button and the
 * subtitle below it read from that one spec. A header, an optional update banner, a location card
 * and, only while connected, a verify panel and a data-usage line sit around the button in a
 * single column.
 */
package com.peldetor.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetor.android.cp.BandwidthToday
import com.peldetor.android.data.Server
import com.peldetor.android.verify.LeakReport
import java.util.Locale

/**
 * Callers must pass the tunnel state, the chosen server or null, and the connect and location
 * callbacks. The leak report, today's usage, the recheck handler, the update fields and the error
 * are optional and default to null or a no-op.
 */
@Composable
fun HomeScreen(
    state: TunnelState,
    selectedServer: Server?,
    onToggleConnect: () -> Unit,
    onOpenLocations: () -> Unit,
    leakReport: LeakReport? = null,
    usageToday: BandwidthToday? = null,
    onRecheck: () -> Unit = {},
    // In-app update banner: the newer version name to announce, else null.
    updateVersion: String? = null,
    onOpenUpdate: () -> Unit = {},
    // The last failed action's message for the user, else null.
    error: String? = null,
) {
    // The when has no else branch, so it must list every TunnelState value. A new state would not
    // compile until it gets its own spec here.
    val hero: HeroSpec = when (state) {
        TunnelState.Connected -> HeroSpec(
            fill = ollaSuccess,
            ink = ollaSuccessInk,
            label = "CONNECTED",
            sub = "You're protected — tap to disconnect",
        )
        // Connecting reuses the success ink colour on the warning fill, so the label keeps the
        // same ink as in the Connected state.
        TunnelState.Connecting -> HeroSpec(
            fill = ollaWarn,
            ink = ollaSuccessInk,
            label = "CONNECTING…",
            sub = "Securing your connection",
        )
        TunnelState.Disconnecting -> HeroSpec(
            fill = ollaDim,
            ink = Color.White,
            label = "DISCONNECTING…",
            sub = "Tearing down",
        )
        // Disconnected splits on whether a server is set. With a null server the hero asks the
        // user to choose a location, and heroAction sends the tap to onOpenLocations instead of
        // connecting.
        TunnelState.Disconnected -> if (selectedServer == null) {
            HeroSpec(
                fill = MaterialTheme.colorScheme.surfaceVariant,
                ink = MaterialTheme.colorScheme.onSurfaceVariant,
                label = "CHOOSE LOCATION",
                sub = "Pick a server to get started",
            )
        } else {
            HeroSpec(
                fill = MaterialTheme.colorScheme.primary,
                ink = Color.White,
                label = "CONNECT",
                sub = "Tap to protect this device",
            )
        }
    }

    // Hero toggles the tunnel, or opens Locations when no server is chosen yet;
    // it is tappable only while Connected or Disconnected.
    val heroAction: () -> Unit =
        if (state == TunnelState.Disconnected && selectedServer == null) onOpenLocations
        else onToggleConnect
    // Connecting and Disconnecting leave this false, so the hero box gets no clickable modifier
    // while the tunnel is changing state and repeated taps cannot fire onToggleConnect.
    val heroEnabled = state == TunnelState.Connected ||
        (state == TunnelState.Disconnected)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: brand square + "PeldeTor".
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.primary),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                "PeldeTor",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }

        // In-app update banner (only when a newer version was found).
        updateVersion?.let { v ->
            TextButton(
                onClick = onOpenUpdate,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    "A new version of PeldeTor is available ($v). Download it from your dashboard",
                    textAlign = TextAlign.Center,
                )
            }
        }

        // This spacer and the one after the subtitle both take weight 1f. The height left over is
        // split evenly between them, which keeps the hero block centred between the header area
        // and the location card.
        Spacer(modifier = Modifier.weight(1f))

        // Central CTA — a rounded-square power button.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(212.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(hero.fill)
                .then(
                    if (heroEnabled) Modifier.clickable(onClick = heroAction)
                    else Modifier,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The glyph and label share hero.ink, so they switch colour together with the
                // fill.
                PowerGlyph(tint = hero.ink, dp = 60)
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    hero.label,
                    color = hero.ink,
                    letterSpacing = 1.sp,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        Text(
            hero.sub,
            modifier = Modifier.fillMaxWidth(),
            color = ollaDim,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        error?.let {
            Text(it, Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }

        Spacer(modifier = Modifier.weight(1f))

        // Location card — opens the Locations tab, reflects the chosen server + its city.
        Card(
            onClick = onOpenLocations,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.09f)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A globe stands in for the flag until a server is selected.
                Text(
                    if (selectedServer != null) flagEmoji(selectedServer.country_code) else "🌐",
                    fontSize = 22.sp,
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "LOCATION",
                        color = MaterialTheme.colorScheme.primary,
                        letterSpacing = 1.sp,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // A blank city falls back to the country code. A server with code "DE" and an
                    // empty city would show the country name, a dash, then "DE".
                    Text(
                        if (selectedServer != null)
                            "${countryName(selectedServer.country_code)} — ${selectedServer.city.ifBlank { selectedServer.country_code }}"
                        else
                            "Choose a location",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Text("›", color = ollaDim, fontSize = 22.sp)
            }
        }

        // Verify panel (connected state only).
        if (state == TunnelState.Connected) {
            // The panel gets the report even when it is null and is shown right away on connect,
            // so it must handle a missing report.
            VerifyPanel(report = leakReport, onRecheck = onRecheck)

            Spacer(modifier = Modifier.height(12.dp))
            // Daily-usage line; only shown once a soft-throttle cap is known.
            val usage = usageToday?.takeIf { it.softThrottleBytes > 0 }
            if (usage != null) {
                // The divisor is 2^30, so this prints binary gigabytes to one decimal:
                // 1,610,612,736 bytes becomes "1.5 GB". Locale.US forces a dot as the decimal
                // separator whatever the device locale is.
                fun gb(b: Long) = String.format(Locale.US, "%.1f GB", b / 1_073_741_824.0)
                // A monthly limit of zero or less leaves out the month part entirely. With limit
                // 10 GB and 3 GB used, it appends " · Month 3.0 GB of 10.0 GB".
                val month = if (usage.monthlyLimitBytes > 0)
                    " · Month ${gb(usage.monthUsedBytes)} of ${gb(usage.monthlyLimitBytes)}" else ""
                // The test uses >=, so usage exactly at the cap already counts as throttled.
                val throttled = usage.usedBytes >= usage.softThrottleBytes
                val monthThrottled = usage.monthlyLimitBytes > 0 &&
                    usage.monthUsedBytes >= usage.monthlyLimitBytes
                // The daily throttle note wins over the monthly one. When both caps are reached,
                // only the midnight-UTC message shows.
                val note = when {
                    throttled -> " · slowed to 1 Mbps until 00:00 UTC"
                    monthThrottled -> " · slowed to 1 Mbps until the 1st"
                    else -> ""
                }
                // With 2 GB used of a 5 GB soft cap and no monthly limit, this reads "Today 2.0 GB
                // of 5.0 GB at full speed", with no suffix.
                Text(
                    "Today ${gb(usage.usedBytes)} of ${gb(usage.softThrottleBytes)} at full speed$month$note",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    color = ollaDim,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
