/*
 * Pins the display rules of the screen helpers flagEmoji, countryName and cityLabel with tables of
 * input and expected text, in plain JUnit.
 */
package com.peldetor.android.ui

import com.peldetor.android.data.Server
import com.peldetor.android.ui.screens.cityLabel
import com.peldetor.android.ui.screens.countryName
import com.peldetor.android.ui.screens.flagEmoji
import org.junit.Assert.assertEquals
import org.junit.Test

class UiRulesTest {
    @Test fun flagEmojiNeedsTwoAsciiLetters() {
        // Input is trimmed and uppercased; only exactly two ASCII letters become a flag, and
        // anything else comes back uppercased, so " ä b" gives "Ä B".
        for ((cc, want) in listOf("de" to "🇩🇪", " Us " to "🇺🇸", "" to "", "d" to "D",
            "deu" to "DEU", "d1" to "D1", "ü1" to "Ü1", " ä b" to "Ä B")) {
            assertEquals("'$cc'", want, flagEmoji(cc))
        }
    }

    @Test fun countryNameFallsBackToTheCode() {
        // "UK" maps like "gb", and an unknown code falls back to itself uppercased.
        for ((cc, want) in listOf("gb" to "United Kingdom", "UK" to "United Kingdom", " ch " to "Switzerland",
            "US" to "United States", "xx" to "XX", "" to "")) {
            assertEquals("'$cc'", want, countryName(cc))
        }
    }

    @Test fun richNameAddsHostOnlyForSharedCities() {
        fun srv(city: String, host: String) = Server("id", "FR", city = city, hostname = host)
        // A host is appended only when the lowercased city is in the shared set and the host is
        // not blank; the first host's prefix is dropped to "fr3" while "fr-par-2" stays whole, and
        // an empty city shows the country code.
        for ((s, dup, want) in listOf(
            Triple(srv("Paris", "standvpn-exit-fr3"), setOf("paris"), "Paris · fr3"),
            Triple(srv("PARIS", "fr-par-2"), setOf("paris", "lyon"), "PARIS · fr-par-2"),
            Triple(srv("Paris", "standvpn-exit-fr3"), setOf("lyon"), "Paris"),
            Triple(srv("Paris", "standvpn-exit-fr3"), emptySet(), "Paris"),
            Triple(srv("Paris", " "), setOf("paris"), "Paris"),
            Triple(srv("", "h1"), setOf("lyon"), "FR"),
            Triple(srv("", "h1"), setOf(""), "FR · h1"),
        )) assertEquals(want, cityLabel(s, dup))
    }
}
