package com.peldetor.android.cp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Control Plane peer configuration.
 */
@Serializable
data class PeerConfig(
    @SerialName("device_id") val deviceID: String = "",
    @SerialName("assigned_ip") val assignedIP: String,
    @SerialName("server_pub_key") val serverPubKey: String,
    val endpoint: String,
    val dns: String = "",
    @SerialName("allowed_ips") val allowedIPs: String = "0.0.0.0/0",
    // WireGuard config text.
    @SerialName("wg_conf") val wgConf: String = "",
    // Public PQC data.
    @SerialName("pqc_agent_encap_key") val pqcAgentEncapKey: String = "",
    @SerialName("pqc_ciphertext1") val pqcCiphertext1: String = "",
    @SerialName("pqc_requires_finalize") val pqcRequiresFinalize: Boolean = false,
    @SerialName("pqc_derivation_version") val pqcDerivationVersion: Int = 0,
    @SerialName("attempt_id") val attemptID: String = "",
)
