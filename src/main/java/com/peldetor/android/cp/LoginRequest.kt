/*
 * Serializable login body; without SerialName, email and password are encoded under their property
 * names.
 */
package com.peldetor.android.cp

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
