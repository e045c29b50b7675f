/*
 * Carries one device's tunnel peer settings as a serializable value, using the property names
 * directly as the serialized keys.
 */
package com.peldetor.android.data

import kotlinx.serialization.Serializable

/**
 * The first seven fields are required, while the fields after wg_conf have defaults, so input that
 * lacks them still decodes.
 */
@Serializable
data class PeerConfig(
    val device_id: String,
    val assigned_ip: String,
    val server_pub_key: String,
    val endpoint: String,
    val dns: String,
    val allowed_ips: String,
    val wg_conf: String,
    val preshared_key_hex: String = "",
    val pqc_active: Boolean = false,
    val pqc_version: Int = 0,
    val pqc_keygen_failed: Boolean = false,
    val attempt_id: String = "",
    val exit_catalog_version: Long = 0L,
    val pqc_strict: Boolean = false,
)
