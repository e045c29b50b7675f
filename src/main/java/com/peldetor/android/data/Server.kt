/*
 * Serializable server record. Only id and country_code are required, and absent fields default to
 * empty or zero.
 */
package com.peldetor.android.data

import kotlinx.serialization.Serializable

@Serializable
data class Server(
    val id: String,
    val country_code: String,
    val city: String = "",
    val hostname: String = "",
    val endpoint: String = "",
    val wg_public_key: String = "",
    val load_pct: Int = 0,
    val peer_count: Int = 0,
)
