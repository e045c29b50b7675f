/*
 * Tests ExitCatalog's signed exit list: verifying a hand-built envelope against Ed25519 root keys,
 * the version floor and the time window, then authorizing an exit's key and endpoint. env signs
 * SIGN_DOMAIN followed by the payload with a Bouncy Castle Ed25519 signer and wraps the base64
 * payload and signature under a key id. verify passes that envelope with a fixed now and a version
 * floor, and each refusal is read back as its CatalogException reason so every gate is checked on
 * its own. Base64 decoding and host:port splitting are tested directly.
 */
package com.peldetor.android.crypto

import com.peldetor.android.crypto.ExitCatalog.Reason
import com.peldetor.android.crypto.ExitCatalog.Reason.*
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ExitCatalogTest {
    /**
     * Fresh random keys per test instance; root is the trusted signer.
     */
    private val root = Ed25519PrivateKeyParameters(SecureRandom())
    /**
     * A second key, used both as an untrusted signer and as an extra listed root.
     */
    private val other = Ed25519PrivateKeyParameters(SecureRandom())
    /**
     * One fixed instant shared by payload times and verify, so boundary cases are exact to the
     * millisecond.
     */
    private val now = System.currentTimeMillis()
    private val wg = b64(ByteArray(32) { 7 })
    private val eps = listOf("1.2.3.4:51820", "[::1]:51820")

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun pub(k: Ed25519PrivateKeyParameters) = k.generatePublicKey().encoded

    /** Time `d` ms from now, spelled with the given UTC offset. */
    private fun t(d: Long, off: String = "Z") = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
        .withZone(ZoneOffset.of(off)).format(Instant.ofEpochMilli(now + d))

    /**
     * Defaults describe a valid catalog: version 3, issued a minute ago with a +05:30 offset,
     * expiring in an hour with -01:30, one exit x1; extra and exitExtra inject JSON text after the
     * exits array and inside the exit.
     */
    private fun payload(
        issued: String = t(-60_000, "+05:30"), expires: String = t(3_600_000, "-01:30"),
        format: String = ExitCatalog.FORMAT, extra: String = "", exitExtra: String = "",
    ) = """{"format":"$format","version":3,"issued_at":"$issued","expires_at":"$expires",""" +
        """"exits":[{"id":"x1","wg_public_keys":["$wg"],"endpoints":["${eps.joinToString("\",\"")}"]$exitExtra}]$extra}"""

    /**
     * msg defaults to the bytes ExitCatalog checks, so overriding it signs different bytes while
     * the envelope still carries the good payload.
     */
    private fun env(
        p: String = payload(), key: Ed25519PrivateKeyParameters = root, keyId: String = ExitCatalog.keyId(pub(key)),
        msg: ByteArray = ExitCatalog.SIGN_DOMAIN.toByteArray() + p.toByteArray(),
    ): ByteArray {
        val s = Ed25519Signer().apply { init(true, key); update(msg, 0, msg.size) }.generateSignature()
        return """{"payload":"${b64(p.toByteArray())}","signatures":[{"key_id":"$keyId","sig":"${b64(s)}"}]}""".toByteArray()
    }

    /**
     * min is the version floor; roots default to the trusted signer alone.
     */
    private fun verify(e: ByteArray = env(), min: Long = 3, roots: List<ByteArray> = listOf(pub(root))) =
        ExitCatalog.verify(e, roots, now, min)

    /**
     * Gives null when block returns and the refusal reason when it throws CatalogException; other
     * exceptions propagate.
     */
    private fun reasonOf(block: () -> Unit): Reason? =
        try { block(); null } catch (e: ExitCatalog.CatalogException) { e.reason }

    @Test fun verifyReturnsSignedCatalogAtTheBoundaries() {
        val c = verify(roots = listOf(pub(other), pub(root))) // version == floor passes
        assertEquals(listOf(ExitCatalog.Exit("x1", listOf(wg), eps)), c.exits)
        // The offsets are resolved, so issue and expiry come back as exact epoch millis even
        // though they were written in different zones.
        assertEquals(listOf(3L, now - 60_000, now + 3_600_000), listOf(c.version, c.issuedAtMs, c.expiresAtMs))
        verify(env(payload(issued = t(ExitCatalog.MAX_SKEW_MS)))) // issued exactly MAX_SKEW ahead
        verify(env(payload(expires = t(1)))) // 1 ms before expiry
    }

    @Test fun verifyRefusesEachGateWithItsReason() {
        val good = payload()
        // Signature cases cover a foreign signer, a foreign signer under the root's key id, and
        // signatures over other bytes; MALFORMED covers unknown fields at either level, a wrong
        // format, a non-existent date and an out-of-range offset; expiry equal to now already
        // counts as EXPIRED.
        val cases = listOf(
            NO_ROOTS to { verify(roots = emptyList()) },
            NO_VALID_SIGNATURE to { verify(env(key = other)) },
            NO_VALID_SIGNATURE to { verify(env(key = other, keyId = ExitCatalog.keyId(pub(root)))) },
            NO_VALID_SIGNATURE to { verify(env(good, msg = ExitCatalog.SIGN_DOMAIN.toByteArray() + payload(format = "y").toByteArray())) },
            NO_VALID_SIGNATURE to { verify(env(good, msg = good.toByteArray())) }, // no domain
            NO_VALID_SIGNATURE to { verify(env(keyId = "0000000000000000")) },
            MALFORMED to { verify(env(payload(extra = ",\"x\":1"))) },
            MALFORMED to { verify(env(payload(exitExtra = ",\"x\":1"))) },
            MALFORMED to { verify(env(payload(format = ExitCatalog.FORMAT + "x"))) },
            MALFORMED to { verify(env(payload(issued = "2023-02-29T00:00:00Z"))) },
            MALFORMED to { verify(env(payload(issued = t(-60_000).replace("Z", "+24:00")))) },
            ROLLBACK to { verify(min = 4) },
            NOT_YET_VALID to { verify(env(payload(issued = t(ExitCatalog.MAX_SKEW_MS + 1)))) },
            EXPIRED to { verify(env(payload(expires = t(0)))) },
        )
        // The case index in the message points at the failing entry.
        cases.forEachIndexed { i, (want, block) -> assertEquals("case $i", want, reasonOf { block() }) }
    }

    @Test fun authorizeChecksExitKeyAndEndpoint() {
        val c = ExitCatalog.Catalog(1, 0, 1, listOf(ExitCatalog.Exit("x1", listOf(wg), eps)))
        // Each row changes one input from an authorized triple, except the 31-byte key row, which
        // also names an unlisted exit.
        val cases = listOf(
            Triple("x1", wg, eps[1]) to null,
            Triple("x1", wg, "") to null, // empty endpoint skips the check
            Triple("x2", wg, eps[0]) to EXIT_NOT_LISTED,
            Triple("x1", b64(ByteArray(32) { 8 }), eps[0]) to KEY_NOT_AUTHORIZED,
            Triple("x2", b64(ByteArray(31) { 7 }), eps[0]) to KEY_NOT_AUTHORIZED, // size checked before exit
            Triple("x1", wg, "1.2.3.4:51821") to ENDPOINT_NOT_AUTHORIZED,
        )
        for ((a, want) in cases) assertEquals("$a", want, reasonOf { c.authorize(a.first, a.second, a.third) })
    }

    @Test fun std64Padding() {
        // Accepts standard padded Base64 and CRLF line breaks and tolerates stray low bits (QR==
        // gives A); wrong padding length, data after padding, padding mid-string and URL-safe
        // characters give null.
        val cases = mapOf(
            "" to "", "QQ==" to "A", "QUI=" to "AB", "QUJD" to "ABC", "QR==" to "A", "QUJD\r\nQQ==" to "ABCA",
            "QQ=" to null, "Q===" to null, "QQ==QUJD" to null, "Q=Q=" to null, "QU-D" to null,
        )
        for ((s, want) in cases) assertArrayEquals(s, want?.toByteArray(), ExitCatalog.std64(s))
    }

    @Test fun splitHostPortBrackets() {
        // A port must follow a colon; a host containing colons must be bracketed, the brackets
        // must match and close right before the colon, and the port may not be bracketed.
        val cases = mapOf(
            "h:1" to true, "[::1]:51820" to true, "h" to false, "::1:51820" to false, "[::1]" to false,
            "[::1]x:1" to false, "[::1:1" to false, "a]:1" to false, "h:[1]" to false,
        )
        for ((s, want) in cases) assertEquals(s, want, ExitCatalog.splitHostPortOk(s))
    }
}
