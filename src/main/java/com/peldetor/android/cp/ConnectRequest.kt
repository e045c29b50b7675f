/*
 * Connect request body that carries the client public key, server id and platform, with optional
 * PQC key and version, under snake_case JSON names.
 */
package com.peldetor.android.cp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ConnectRequest(
    @SerialName("public_key") val publicKey: String,
    @SerialName("server_id") val serverID: String,
    val platform: String,
    // Optional PQC fields; left out of the request while null.
    @SerialName("pqc_encap_key") val pqcEncapKey: String? = null,
    @SerialName("pqc_derivation_version") val pqcDerivationVersion: Int? = null,
)
