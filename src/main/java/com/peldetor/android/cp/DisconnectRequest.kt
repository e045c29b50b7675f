/*
 * Serializable disconnect request body keyed by public key, with an attempt ID that may be null.
 */
package com.peldetor.android.cp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisconnectRequest(
    @SerialName("public_key") val publicKey: String,
    @SerialName("attempt_id") val attemptID: String? = null
)
