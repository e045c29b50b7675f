/*
 * Unchecked error carrying a failed cp call's HTTP status, error code and message in one text.
 */
package com.peldetor.android.cp

class CpApiException(val httpStatus: Int, val code: String, message: String) : RuntimeException(
    "cp api error: http=$httpStatus code=$code msg=$message"
)
