package com.peldetor.android.cp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for finalizing a PQC connect.
 */
@Serializable
data class FinalizePqcRequest(
    @SerialName("device_id") val deviceID: String,
    @SerialName("server_id") val serverID: String,
    val ciphertext2: String,
    @SerialName("attempt_id") val attemptID: String? = null,
)
