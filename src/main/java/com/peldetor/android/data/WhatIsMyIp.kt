package com.peldetor.android.data

import kotlinx.serialization.Serializable

/**
 * Egress-IP probe response. Both fields default to empty when absent.
 */
@Serializable
data class WhatIsMyIp(
    val ip: String = "",
    val country_code: String = "",
)
