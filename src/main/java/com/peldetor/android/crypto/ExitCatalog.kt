/*
 * Verifies a signed exit catalog and then checks connection details against it. verify rejects an
 * empty root list, decodes the envelope leniently and base64-decodes the payload. It then requires
 * one Ed25519 signature over SIGN_DOMAIN plus the payload from a root whose keyId matches. Only
 * after that does it parse the payload strictly and apply the version floor and the validity
 * window. The returned Catalog is then used through authorize. All shared state is immutable:
 * regexes, field sets and constants.
 */
package com.peldetor.android.crypto

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Verifies a detached-Ed25519 signed exit catalog and authorizes a
 * (exit, WireGuard key, endpoint) triple against it. Signing domain
 * "peldetor-exit-catalog-v1\n", standard-base64 fields, strict payload
 * parsing (unknown fields reject, uint version, RFC 3339 times). Fails
 * closed: a bad, expired, missing, or rolled-back catalog throws.
 */
object ExitCatalog {

    /**
     * Must equal the payload's "format" string exactly; any other value, or a missing one, is
     * rejected as MALFORMED.
     */
    const val FORMAT = "peldetor-exit-catalog/1"
    /**
     * Prepended as US-ASCII bytes to the raw payload bytes to form the message each signature must
     * cover.
     */
    const val SIGN_DOMAIN = "peldetor-exit-catalog-v1\n"

    // Trust roots pinned into shipped builds (Ed25519 public keys).
    val PRODUCTION_ROOTS: List<ByteArray> = emptyList()

    /** The build's compile-time anti-rollback floor (version 0 = disabled). */
    const val BUILD_MIN_VERSION = 0L

    /**
     * Five minutes (300,000 ms). It is applied only to issued_at; expiry gets no tolerance.
     */
    const val MAX_SKEW_MS = 5L * 60 * 1000

    /**
     * The envelope tolerates extra keys, unlike the payload, whose key sets parsePayload checks
     * against PAYLOAD_FIELDS and EXIT_FIELDS.
     */
    private val envelopeJson = Json { ignoreUnknownKeys = true }

    enum class Reason {
        UNAVAILABLE,
        NO_ROOTS,
        MALFORMED,
        NO_VALID_SIGNATURE,
        ROLLBACK,
        EXPIRED,
        NOT_YET_VALID,
        EXIT_NOT_LISTED,
        KEY_NOT_AUTHORIZED,
        ENDPOINT_NOT_AUTHORIZED,
    }

    /**
     * The message gets an "exitcatalog: " prefix, and callers can branch on reason.
     */
    class CatalogException(val reason: Reason, message: String) :
        Exception("exitcatalog: $message")

    data class Exit(val id: String, val wgPublicKeys: List<String>, val endpoints: List<String>)

    class Catalog(
        val version: Long,
        val issuedAtMs: Long,
        val expiresAtMs: Long,
        val exits: List<Exit>,
    ) {
        /** Authorize a (exit, key, endpoint) triple; byte-for-byte key compare. */
        @Throws(CatalogException::class)
        fun authorize(exitId: String, wgKey: String, endpoint: String) {
            // The key is decoded before the exit lookup, so a key that is not 32 bytes of base64
            // fails with KEY_NOT_AUTHORIZED even for an unlisted exit.
            val got = std64(wgKey)
            if (got == null || got.size != 32) throw CatalogException(Reason.KEY_NOT_AUTHORIZED, "key not authorized")
            // parsePayload rejects duplicate ids, so at most one exit can match.
            val e = exits.firstOrNull { it.id == exitId }
                ?: throw CatalogException(Reason.EXIT_NOT_LISTED, "exit is not in the catalog")
            val matched = e.wgPublicKeys.any { k ->
                val kb = std64(k)
                // Decoded bytes are compared in constant time, so two base64 spellings that decode
                // to the same 32 bytes match.
                kb != null && MessageDigest.isEqual(kb, got)
            }
            if (!matched) throw CatalogException(Reason.KEY_NOT_AUTHORIZED, "WireGuard key is not authorized for this exit")
            // An empty endpoint skips this check. Otherwise the string must appear exactly as
            // listed; no host or port normalisation is done.
            if (endpoint.isNotEmpty() && !e.endpoints.contains(endpoint)) {
                throw CatalogException(Reason.ENDPOINT_NOT_AUTHORIZED, "endpoint is not authorized for this exit")
            }
        }
    }

    /**
     * Builds the exception but does not throw it; every caller writes throw.
     */
    private fun malformed(what: String) = CatalogException(Reason.MALFORMED, "malformed catalog: $what")

    /**
     * Defaults turn missing fields into empty values. A missing payload then fails as "payload
     * encoding", and missing signatures as NO_VALID_SIGNATURE.
     */
    @Serializable
    private data class Envelope(
        val payload: String = "",
        val signatures: List<Sig> = emptyList(),
    )

    @Serializable
    private data class Sig(
        val key_id: String = "",
        val sig: String = "",
    )

    /**
     * First 8 bytes of SHA-256(pub), lowercase hex. A signature whose
     * `key_id` doesn't match is not considered for that key.
     */
    fun keyId(pub: ByteArray): String {
        // Eight bytes formatted as two hex digits each give a 16-character id, and signature
        // key_id values must match it exactly.
        val h = MessageDigest.getInstance("SHA-256").digest(pub)
        return h.copyOf(8).joinToString("") { "%02x".format(it) }
    }

    /**
     * Verify [envelope] against [roots] and freshness. Throws a
     * [CatalogException] describing why any gate failed. Returns the
     * authenticated catalog.
     */
    @Throws(CatalogException::class)
    fun verify(envelope: ByteArray, roots: List<ByteArray>, nowMs: Long, minVersion: Long): Catalog {
        if (roots.isEmpty()) throw CatalogException(Reason.NO_ROOTS, "no trust roots configured")
        val env = try {
            // Bytes are read as UTF-8. Any decode failure, including non-JSON or wrong field
            // types, becomes MALFORMED.
            envelopeJson.decodeFromString(Envelope.serializer(), String(envelope))
        } catch (_: Exception) {
            throw malformed("envelope")
        }
        // Opaque bytes until signature passes — parse second.
        val payload = std64(env.payload)
        if (payload == null || payload.isEmpty()) throw malformed("payload encoding")
        // The payload is authenticated before it is parsed, so the strict parser only ever sees
        // signed bytes.
        if (!signedByRoot(payload, env.signatures, roots)) {
            throw CatalogException(Reason.NO_VALID_SIGNATURE, "no valid signature from a trusted root")
        }
        val c = parsePayload(payload)
        // A catalog whose version equals minVersion is accepted; only strictly older versions are
        // rolled back.
        if (c.version < minVersion) {
            throw CatalogException(Reason.ROLLBACK, "catalog version ${c.version} is older than $minVersion")
        }
        // Bounded clock tolerance: a catalog issued up to MAX_SKEW_MS ahead
        // of the device clock is still accepted.
        if (nowMs + MAX_SKEW_MS < c.issuedAtMs) {
            throw CatalogException(Reason.NOT_YET_VALID, "catalog is not valid yet")
        }
        // expires_at is exclusive: at exactly expiresAtMs the catalog is already expired.
        if (nowMs >= c.expiresAtMs) throw CatalogException(Reason.EXPIRED, "catalog has expired")
        return c
    }

    private fun signedByRoot(payload: ByteArray, sigs: List<Sig>, roots: List<ByteArray>): Boolean {
        val msg = SIGN_DOMAIN.toByteArray(Charsets.US_ASCII) + payload
        for (s in sigs) {
            // A bad signature entry is skipped rather than failing. One valid entry from any root
            // is enough.
            val sig = std64(s.sig) ?: continue
            if (sig.size != 64) continue
            for (r in roots) {
                // A signature is tried only against roots whose derived id equals its key_id.
                // Roots that are not 32 bytes never match.
                if (r.size != 32 || keyId(r) != s.key_id) continue
                // Any exception from key construction or verification counts as a failed
                // signature, not an error.
                val ok = try {
                    val v = Ed25519Signer()
                    v.init(false, Ed25519PublicKeyParameters(r, 0))
                    v.update(msg, 0, msg.size)
                    v.verifySignature(sig)
                } catch (_: Exception) {
                    false
                }
                if (ok) return true
            }
        }
        return false
    }

    // ---- strict payload parse (unknown fields = corruption) ----

    private val PAYLOAD_FIELDS = setOf("format", "version", "issued_at", "expires_at", "exits")
    private val EXIT_FIELDS = setOf("id", "wg_public_keys", "endpoints")
    /**
     * Accepts only plain digits without leading zeros, so "01", "-1", "1.0" and "1e3" all fail.
     */
    private val UINT = Regex("^(0|[1-9][0-9]*)$")
    private val RFC3339 = Regex(
        "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d{1,9})?(Z|[+-]\\d{2}:\\d{2})$",
    )
    /**
     * The value is 0001-01-01T00:00:00Z in epoch millis (-62135596800000). It stands in for an
     * absent time, so an explicit issued_at of that instant is also rejected.
     */
    private val ZERO_TIME_MS: Long = daysFromCivil(1, 1, 1) * 86_400_000L // 0001-01-01T00:00:00Z

    private fun parsePayload(payload: ByteArray): Catalog {
        val root = try {
            Json.parseToJsonElement(String(payload))
        } catch (_: Exception) {
            throw malformed("payload")
        }
        val obj = root as? JsonObject ?: throw malformed("payload")
        // Only extra keys fail here; absent keys fall through to the defaults of str, uint and
        // list.
        if (!PAYLOAD_FIELDS.containsAll(obj.keys)) throw malformed("payload: unknown field")
        if (str(obj["format"]) != FORMAT) throw malformed("format")
        val version = uint(obj["version"])
        val issued = obj["issued_at"]?.let { rfc3339Ms(str(it)) } ?: ZERO_TIME_MS
        val expires = obj["expires_at"]?.let { rfc3339Ms(str(it)) } ?: ZERO_TIME_MS
        // A missing version reads as 0, and a missing issued_at reads as ZERO_TIME_MS. An
        // expires_at equal to issued_at is rejected.
        if (version == 0L || issued == ZERO_TIME_MS || expires <= issued) throw malformed("version/validity")
        val exits = list(obj["exits"]).map { el ->
            val e = el as? JsonObject ?: throw malformed("exit")
            if (!EXIT_FIELDS.containsAll(e.keys)) throw malformed("exit: unknown field")
            Exit(str(e["id"]), list(e["wg_public_keys"]).map { str(it) }, list(e["endpoints"]).map { str(it) })
        }
        val seen = HashSet<String>()
        for (e in exits) {
            // seen.add returns false on a repeated id, and that rejects the whole catalog.
            if (e.id.isEmpty() || !seen.add(e.id) || e.wgPublicKeys.isEmpty() || e.endpoints.isEmpty()) {
                throw malformed("exit \"${e.id}\"")
            }
            // Every listed key must decode to 32 bytes, so authorize only compares against
            // well-formed keys.
            if (e.wgPublicKeys.any { k -> val b = std64(k); b == null || b.size != 32 }) {
                throw malformed("exit \"${e.id}\" key")
            }
            if (e.endpoints.any { ep -> !splitHostPortOk(ep) }) throw malformed("exit \"${e.id}\" endpoint")
        }
        return Catalog(version, issued, expires, exits)
    }

    /**
     * Absent and JSON null both read as "". Numbers, booleans, arrays and objects are rejected.
     */
    private fun str(el: JsonElement?): String {
        if (el == null || el is JsonNull) return ""
        if (el !is JsonPrimitive || !el.isString) throw malformed("expected a string")
        return el.content
    }

    private fun list(el: JsonElement?): List<JsonElement> {
        if (el == null || el is JsonNull) return emptyList()
        if (el !is JsonArray) throw malformed("expected an array")
        return el
    }

    /** Unsigned JSON number (not a string); absent or null reads as 0. */
    private fun uint(el: JsonElement?): Long {
        if (el == null || el is JsonNull) return 0
        // The regex rules out true, false and fractions. toLongOrNull then rejects values above
        // Long.MAX_VALUE.
        if (el !is JsonPrimitive || el.isString || !UINT.matches(el.content)) throw malformed("version")
        return el.content.toLongOrNull() ?: throw malformed("version")
    }

    /** RFC 3339 → UTC epoch millis; rejects malformed/out-of-range. */
    internal fun rfc3339Ms(s: String): Long {
        val m = RFC3339.matchEntire(s) ?: throw malformed("time")
        val g = m.groupValues
        val y = g[1].toInt(); val mo = g[2].toInt(); val d = g[3].toInt()
        val h = g[4].toInt(); val mi = g[5].toInt(); val se = g[6].toInt()
        val frac = g[7]; val zone = g[8]
        // Day ranges follow the month and leap year, so 2023-02-29 fails. A seconds value of 60 is
        // also rejected.
        if (mo !in 1..12 || d !in 1..daysIn(y, mo) || h > 23 || mi > 59 || se > 59) {
            throw malformed("time")
        }
        // The offset is subtracted below, so 10:00:00+02:00 becomes 08:00:00Z and 10:00:00-01:30
        // becomes 11:30:00Z.
        val offsetMin = if (zone == "Z") 0 else {
            val oh = zone.substring(1, 3).toInt()
            val om = zone.substring(4, 6).toInt()
            if (oh > 23 || om > 59) throw malformed("time")
            (oh * 60 + om) * if (zone[0] == '-') -1 else 1
        }
        // The fraction is truncated to milliseconds after right-padding: ".5" gives 500, ".12"
        // gives 120 and ".123456" gives 123.
        val fracMs = if (frac.isEmpty()) 0 else (frac.substring(1) + "00").substring(0, 3).toInt()
        val secs = daysFromCivil(y, mo, d) * 86_400L + h * 3_600L + mi * 60L + se - offsetMin * 60L
        return secs * 1000L + fracMs
    }

    private fun leap(y: Int) = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

    private fun daysIn(y: Int, m: Int) = when (m) {
        2 -> if (leap(y)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    /** Days since 1970-01-01 (proleptic Gregorian); works for year 1. */
    private fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
        // Shifting January and February into the previous year puts leap day at year end. For
        // example, 1970-01-01 gives y=1969, era 4, yoe 369, doy 306 and doe 135080, and
        // 4*146097+135080-719468 is 0.
        val y = (if (m <= 2) y0 - 1 else y0).toLong()
        // Subtracting 399 makes the division floor for negative years, keeping yoe in 0..399.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097 + doe - 719468
    }

    // ---- standard base64 decode ----

    private const val B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /**
     * Strict std-base64: CR/LF ignored, padding must be well-formed, and
     * non-canonical trailing bits are accepted. Returns null on invalid
     * input.
     */
    internal fun std64(input: String): ByteArray? {
        // CR and LF are removed anywhere in the string before the length check, so wrapped input
        // decodes the same as unwrapped.
        val s = input.filter { it != '\r' && it != '\n' }
        if (s.length % 4 != 0) return null
        // Counts trailing '=' characters. "QQ==" has pad 2, and "QUI=" has pad 1.
        val pad = s.length - s.trimEnd('=').length
        if (pad > 2) return null
        val out = ByteArrayOutputStream(s.length / 4 * 3)
        var i = 0
        while (i < s.length) {
            val last = i + 4 == s.length
            val v = IntArray(4)
            for (j in 0 until 4) {
                val c = s[i + j]
                if (c == '=') {
                    // '=' only legal as the final 1-2 chars (j >= 4 - pad).
                    if (!last || j < 4 - pad) return null
                    v[j] = 0
                } else {
                    val k = B64.indexOf(c)
                    if (k < 0) return null
                    v[j] = k
                }
            }
            // Four 6-bit values pack into one 24-bit group, which yields up to three bytes.
            val n = (v[0] shl 18) or (v[1] shl 12) or (v[2] shl 6) or v[3]
            out.write(n shr 16)
            // Pad 2 keeps only the first byte, and pad 1 keeps two, so "QQ==" yields one byte.
            if (!(last && pad == 2)) out.write((n shr 8) and 0xFF)
            if (!(last && pad >= 1)) out.write(n and 0xFF)
            i += 4
        }
        return out.toByteArray()
    }

    /** Minimal SplitHostPort: "host:port", "[v6host]:port"; rejects anything else. */
    internal fun splitHostPortOk(hp: String): Boolean {
        // The last colon separates the port, so a bracketed IPv6 host may contain colons.
        val i = hp.lastIndexOf(':')
        if (i < 0) return false
        val host: String
        val port: String
        if (hp.startsWith("[")) {
            val end = hp.indexOf(']')
            // The closing bracket must be directly followed by the last colon and must not end the
            // string; "[::1]:51820" passes but "[::1]" and "[::1]x:1" do not.
            if (end < 0 || end + 1 == hp.length || end + 1 != i) return false
            host = hp.substring(1, end)
            port = hp.substring(end + 2)
        } else {
            host = hp.substring(0, i)
            port = hp.substring(i + 1)
            if (host.contains(':')) return false // unbracketed v6 → too many colons
        }
        // Only colons and brackets are checked; the host and port text are not validated further.
        if (host.contains('[') || host.contains(']') || port.contains('[') || port.contains(']')) return false
        return true
    }
}
