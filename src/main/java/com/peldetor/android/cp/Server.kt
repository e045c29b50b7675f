/*
 * Describes one server decoded from JSON, with SerialName mapping snake_case keys onto properties.
 */
package com.peldetor.android.cp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and country_code must be present; missing keys fall back to defaults.
 */
@Serializable
data class Server(
    val id: String,
    @SerialName("country_code") val countryCode: String,
    val city: String = "",
    val hostname: String = "",
    val endpoint: String = "",
    @SerialName("wg_public_key") val wgPublicKey: String = "",
    @SerialName("load_pct") val loadPct: Int = 0,
    @SerialName("peer_count") val peerCount: Int = 0,
)
