/*
 * Holds today's byte usage with its soft throttle and hard limit, plus month usage and monthly
 * limit, read from snake_case JSON keys.
 */
package com.peldetor.android.cp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to zero, so keys missing from the JSON decode as zero.
 */
@Serializable
data class BandwidthToday(
    @SerialName("used_bytes")           val usedBytes: Long = 0,
    @SerialName("soft_throttle_bytes")  val softThrottleBytes: Long = 0,
    @SerialName("hard_limit_bytes")     val hardLimitBytes: Long = 0,
    @SerialName("month_used_bytes")     val monthUsedBytes: Long = 0,
    @SerialName("monthly_limit_bytes")  val monthlyLimitBytes: Long = 0,
)
