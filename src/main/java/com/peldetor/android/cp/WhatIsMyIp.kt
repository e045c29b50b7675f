/*
 * Egress-IP probe response as the control plane sends it, with SerialName mapping the snake_case
 * country key.
 */
package com.peldetor.android.cp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to empty when absent.
 */
@Serializable
data class WhatIsMyIp(
    val ip: String = "",
    @SerialName("country_code") val countryCode: String = "",
)
