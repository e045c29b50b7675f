/*
 * Tests pure rules of the data layer: how PqcPolicy.keygen handles a failing key generation in
 * strict and lenient mode, which strings pass as a PSK in hex, and which connect failures mean a
 * peer may have been provisioned.
 */
package com.peldetor.android.data

import com.peldetor.android.cp.CpApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class DataRulesTest {
    private val boom = IllegalStateException("keygen")

    @Test fun keygenSucceedsInEitherMode() {
        // The second argument is the fallback callback and the last the generator; a successful
        // generator's value comes back unchanged in both modes.
        for (strict in listOf(true, false)) assertEquals(5, PqcPolicy.keygen(strict, { throw it }) { 5 })
    }

    @Test fun strictKeygenRethrowsWithoutFallback() {
        var seen: Exception? = null
        // Strict mode rethrows the very same exception and never calls the callback.
        assertSame(boom, assertThrows(Exception::class.java) { PqcPolicy.keygen(true, { seen = it }) { throw boom } })
        assertNull(seen)
    }

    @Test fun lenientKeygenFallsBackThroughTheCallback() {
        var seen: Exception? = null
        // Lenient mode hands the exception to the callback and returns null.
        assertNull(PqcPolicy.keygen(false, { seen = it }) { throw boom })
        assertSame(boom, seen)
    }

    @Test fun cancellationIsAlwaysRethrown() {
        for (strict in listOf(true, false)) {
            // In both modes cancellation passes straight through without reaching the callback.
            val ce = CancellationException()
            var seen: Exception? = null
            assertSame(ce, assertThrows(Exception::class.java) { PqcPolicy.keygen(strict, { seen = it }) { throw ce } })
            assertNull(seen)
        }
    }

    @Test fun pskHexMustBe64HexChars() {
        // 64 mixed-case hex characters; the cases try 63 and 65 characters, a non-hex letter, a
        // space and an Arabic-Indic digit, which Character.isDigit would accept.
        val good = "0123456789abcdef0123456789ABCDEF".repeat(2)
        val cases = mapOf(
            good to true, "" to false, good.drop(1) to false, good + "0" to false,
            good.dropLast(1) + "g" to false, good.dropLast(1) + " " to false, good.dropLast(1) + "\u0663" to false,
        )
        for ((s, want) in cases) assertEquals(s, want, PqcPolicy.isValidPskHex(s))
    }

    @Test fun onlyA4xxConnectFailureRulesOutAProvisionedPeer() {
        val cases = listOf(
            CpApiException(400, "c", "m") to false, CpApiException(404, "c", "m") to false,
            CpApiException(499, "c", "m") to false, CpApiException(0, "network", "m") to true,
            CpApiException(500, "c", "m") to true, CpApiException(503, "c", "m") to true,
            IOException() to true, IllegalStateException() to true,
        )
        // Only a CpApiException with a 4xx status rules out a provisioned peer; status 0, any 5xx
        // and exceptions that are not CpApiException count as possibly provisioned.
        for ((t, want) in cases) assertEquals("$t", want, connectFailureMayHaveProvisioned(t))
    }
}
