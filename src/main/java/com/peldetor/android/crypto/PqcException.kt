package com.peldetor.android.crypto

/**
 * Thrown when PQC primitives reject input or fail.
 */
open class PqcException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
