/*
 * Draws one row of the locations list for a server: a flag text and the country name from the
 * country code, a city line, and a check mark when the row is selected. The caller passes
 * dupCities, the lowercase names of cities that occur more than once. When the row's city is in
 * that set, the row appends a shortened host name and switches the city line to a monospace font.
 */
package com.peldetor.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetor.android.data.Server

@Composable
fun ColumnScope.LocationsCardContent(server: Server, selected: Boolean, dupCities: Set<String>) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(flagEmoji(server.country_code), fontSize = 22.sp)
        Spacer(Modifier.width(12.dp))

        // The weight gives this column all the width left after the flag and check mark, so the
        // check mark stays at the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                countryName(server.country_code),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
            )

            // Cities that appear more than once are told apart by their host name.
            Text(
                text = cityLabel(server, dupCities),
                color = ollaDim,
                fontFamily = if (server.city.lowercase() in dupCities) FontFamily.Monospace else FontFamily.Default,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (selected) {
            Text("✓", color = MaterialTheme.colorScheme.primary, fontSize = 18.sp)
        }
    }
}

/** The city line of a location row, shared with LocationsScreen. */
fun cityLabel(server: Server, dupCities: Set<String>): String = buildString {
    // A blank city falls back to the country code, so the line still has text.
    append(server.city.ifBlank { server.country_code })

    // The city is lowercased before the lookup, so dupCities must hold lowercase
    // names. For example, city Paris with dupCities {paris} and host
    // standvpn-exit-fr3 gives "Paris · fr3".
    if (server.city.lowercase() in dupCities && server.hostname.isNotBlank()) {
        append(" · ").append(server.hostname.removePrefix("standvpn-exit-"))
    }
}
