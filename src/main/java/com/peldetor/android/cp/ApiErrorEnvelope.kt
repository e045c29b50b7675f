/*
 * Error body of a failed cp call: {"error":{"code":"…","message":"…"}}.
 */
package com.peldetor.android.cp

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(val error: ApiError) {
    @Serializable
    data class ApiError(val code: String, val message: String)
}
