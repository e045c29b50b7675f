/*
 * Shows the available servers as a scrolling list of tappable cards, with a heading above and
 * spare space below. The caller owns the selection: a tap only reports the server id through
 * onSelect, and the checkmark and stronger tint follow whichever id comes back in as
 * selectedServerId. Before the list is built, the screen works out which cities more than one
 * server shares, and passes that set with each server to cityLabel to get the row label.
 */
package com.peldetor.android.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.peldetor.android.data.Server
import com.peldetor.android.ui.components.CountryIcon
import com.peldetor.android.ui.components.GlassCard
import com.peldetor.android.ui.components.GlassText
import com.peldetor.android.ui.theme.Teal
import com.peldetor.android.ui.theme.TealSoft
import com.peldetor.android.ui.theme.TextPrimary
import com.peldetor.android.ui.theme.TextSecondary

/**
 * Locations tab — checkmark-style picker: plain rows with a trailing checkmark
 * when selected.
 */
@Composable
fun LocationsScreen(
    servers: List<Server>,
    selectedServerId: String?,
    onSelect: (String) -> Unit,
) {
    // Cities (compared case-insensitively) that more than one server shares,
    // so the rows for them can be told apart.
    val dupCities = servers.groupBy { it.city.lowercase() }
        .filterValues { it.size > 1 }
        .keys
    // The heading, then either the placeholder or the server rows, then the bottom spacer all sit
    // in one lazy column, so they scroll together.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        item {
            GlassText(
                "Choose your preferred region.",
                color = Teal,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        // There is no separate loading flag, so an empty server list is always shown as still
        // loading.
        if (servers.isEmpty()) {
            item {
                GlassText(
                    "Loading regions…",
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }
        } else {
            // key = server.id so a reorder/insert only disposes whatever really changed
            // instead of re-running the row composable for everything after the split.
            items(
                servers,
                key = { it.id },
            ) { srv ->
                val selected = srv.id == selectedServerId
                // For example, servers whose city is "Paris" and "paris" both fall under "paris"
                // in dupCities, and each of those rows gets that set along with its server.
                val rich = cityLabel(srv, dupCities)
                // A selected card is tinted Teal at 0.18 alpha and the others TealSoft at 0.10.
                // The clip uses the card's own extraLarge shape, so content stays within the
                // rounded corners.
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .clip(MaterialTheme.shapes.extraLarge),
                    onClick = { onSelect(srv.id) },
                    shape = MaterialTheme.shapes.extraLarge,
                    tintColor = if (selected) Teal else TealSoft,
                    tintAlpha = if (selected) 0.18f else 0.10f,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        CountryIcon(
                            code = srv.country_code,
                            size = 32.dp,
                        )
                        Spacer(modifier = Modifier.size(12.dp))
                        // Weight 1f gives the label all leftover width, which keeps the checkmark
                        // pinned to the row's right edge.
                        GlassText(
                            rich,
                            style = MaterialTheme.typography.titleSmall,
                            color = TextPrimary,
                            modifier = Modifier.weight(1f),
                        )
                        // A null selectedServerId matches no id, so no row shows a checkmark.
                        if (selected) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = "Selected",
                                tint = Teal,
                            )
                        }
                    }
                }
            }
        }
        // This trailing gap follows the last row and also follows the placeholder when the list is
        // empty.
        item {
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
