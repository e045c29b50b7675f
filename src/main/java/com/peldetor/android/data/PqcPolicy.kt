/*
 * Wraps PQC key generation so a failure either propagates (strict) or degrades to a null result
 * with a callback, and checks that a session PSK is 64 hex characters.
 */
package com.peldetor.android.data

import java.util.concurrent.CancellationException

/**
 * PQC key-generation policy helpers.
 *
 * Pure kotlin (no Android classes) so JUnit can drive them.
 */
object PqcPolicy {

    /**
     * Run [gen]; if it throws and the session is NOT strict, invoke [onFallback]
     * and return null.
     *
     * If [strict] and it throws, the exception is rethrown.
     * Cancellation is always rethrown.
     */
    fun <T> keygen(strict: Boolean, onFallback: (Exception) -> Unit = {}, gen: () -> T): T? {
        // Strict mode runs gen with no catch, so every exception reaches the caller.
        if (strict) return gen()
        return try {
            gen()
        } catch (ce: CancellationException) {
            // Must stay ahead of the Exception catch: CancellationException is an Exception and
            // would otherwise be swallowed as a fallback.
            throw ce
        } catch (e: Exception) {
            onFallback(e)
            null
        }
    }

    /** A PQC session PSK must be exactly 64 hex chars (32 bytes).
     *  No throw: returns false for any other input. */
    fun isValidPskHex(hex: String): Boolean =
        hex.length == 64 && hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}
