package com.peldetor.android.cp

import android.net.Network
import com.peldetor.android.BuildConfig
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Control-plane client over raw HttpURLConnection. Authed requests carry a
 * bearer token; a 401 triggers one token refresh and one retry.
 */
class CpClient(private val baseURL: String = DEFAULT_BASE_URL) {
    companion object {
        const val DEFAULT_BASE_URL = "https://login.controlplane.example"
        private const val TIMEOUT_MS: Int = 15_000
        private val USER_AGENT: String = "StandVPN-Android/${BuildConfig.VERSION_NAME} (android)"
        // Upper bound for buffered response bodies.
        private const val MAX_BODY_BYTES: Int = 1 * 1024 * 1024

        private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    }

    // Callback fired when the session is definitively dead.
    @Volatile var onSessionExpired: (() -> Unit)? = null

    /** Durable persist of a rotated token pair; returns false when the write did
     *  not commit the pair durably. Invoked only under the refresh mutex, so
     *  concurrent rotations never interleave their writes. Null = in-memory only. */
    @Volatile var persistTokens: (suspend (access: String, refresh: String) -> Boolean)? = null

    /** True iff the most recent token rotation did NOT reach durable storage.
     *  The in-memory pair still works for this session. */
    @Volatile var persistenceDegraded: Boolean = false
        private set

    @Volatile private var access: String = ""
    @Volatile private var refresh: String = ""

    private val refreshMutex = Mutex()

    fun restoreTokens(access: String, refresh: String) {
        this.access = access; this.refresh = refresh
    }

    fun accessToken(): String = access
    fun refreshToken(): String = refresh
    /** True when an access token is held in memory. */
    fun isLoggedIn(): Boolean = access.isNotEmpty()

    suspend fun login(email: String, password: String) {
        val body = json.encodeToString(
            LoginRequest.serializer(), LoginRequest(email, password)
        )
        val resp = doRequest("POST", "/v1/auth/login", body, auth = false)
        val tp = json.decodeFromString(TokenPair.serializer(), resp)
        access = tp.accessToken; refresh = tp.refreshToken
    }

    suspend fun logout() {
        val rt = refresh
        access = ""; refresh = ""
        if (rt.isEmpty()) return
        try {
            val body = json.encodeToString(mapOf("refresh_token" to rt))
            doRequest("POST", "/v1/auth/logout", body, auth = false)
        } catch (c: CancellationException) {
            throw c
        } catch (_: Throwable) {
        }
    }

    suspend fun listServers(): List<Server> {
        val resp = doRequest("GET", "/v1/servers", null, auth = true)
        return json.decodeFromString(ServersResponse.serializer(), resp).servers
    }

    suspend fun connect(
        publicKey: String,
        serverID: String,
        platform: String = "android",
        pqcEncapKeyB64: String? = null,
        pqcDerivationVersion: Int? = null,
    ): PeerConfig {
        val body = json.encodeToString(
            ConnectRequest.serializer(),
            ConnectRequest(
                publicKey, serverID, platform,
                pqcEncapKeyB64,
                pqcDerivationVersion,
            )
        )
        val resp = doRequest("POST", "/v1/connect", body, auth = true)
        return json.decodeFromString(PeerConfig.serializer(), resp)
    }

    /** Post the client's PQC encapsulation ciphertext to the server. attempt_id is
     *  sent only when non-empty. A non-2xx answer surfaces as CpApiException. */
    suspend fun finalizePqc(deviceID: String, serverID: String, ciphertext2B64: String,
                            attemptID: String? = null) {
        val body = json.encodeToString(
            FinalizePqcRequest.serializer(),
            FinalizePqcRequest(deviceID, serverID, ciphertext2B64,
                attemptID?.ifEmpty { null })
        )
        doRequest("POST", "/v1/connect/finalize-pqc", body, auth = true)
    }

    /** Non-throwing apart from cancellation: revoke failures never block local
     *  disconnect. */
    suspend fun disconnect(publicKey: String, attemptID: String? = null) {
        try {
            val body = json.encodeToString(
                DisconnectRequest.serializer(),
                DisconnectRequest(publicKey, attemptID?.ifEmpty { null })
            )
            doRequest("POST", "/v1/disconnect", body, auth = true)
        } catch (c: CancellationException) {
            throw c
        } catch (_: Throwable) {
        }
    }

    /** Best-effort server-side revoke that still runs when the caller is being
     *  cancelled: `withContext(NonCancellable)` keeps the disconnect call alive.
     *  Failures are swallowed by [disconnect]. */
    suspend fun revoke(publicKey: String, attemptID: String?) =
        withContext(NonCancellable) { disconnect(publicKey, attemptID) }

    suspend fun whatIsMyIp(net: Network? = null): WhatIsMyIp {
        val resp = doRequest("GET", "/v1/whatismyip", null, auth = true, network = net)
        return json.decodeFromString(WhatIsMyIp.serializer(), resp)
    }

    /** Exit catalog bytes; null when the server answers 404. */
    suspend fun exitCatalog(timeoutMs: Int = 5000): ByteArray? {
        return try {
            doRequest("GET", "/v1/exit-catalog", null, auth = true, network = null,
                timeoutMs = timeoutMs).toByteArray()
        } catch (cpErr: CpApiException) {
            if (cpErr.httpStatus == 404) null else throw cpErr
        }
    }

    /** Latest released app version for `platform` from the download manifest,
     *  fetched unauthenticated; null on any failure. */
    suspend fun latestAppVersion(platform: String = "android"): String? {
        val resp = runCatching {
            doRequest("GET", "/downloads/manifest.json", null, auth = false)
        }.getOrNull() ?: return null
        return runCatching {
            json.parseToJsonElement(resp).jsonObject[platform]
                ?.jsonObject?.get("version")
                ?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }

    /** Today's traffic for the account. */
    suspend fun bandwidthToday(): BandwidthToday {
        val resp = doRequest("GET", "/v1/account/bandwidth/today", null, auth = true)
        return json.decodeFromString(BandwidthToday.serializer(), resp)
    }

    private enum class RefreshOutcome { SUCCESS, TRANSIENT, DEFINITIVE }

    /** Single-use rotating refresh under the refresh mutex. Returns
     *  SUCCESS/TRANSIENT/DEFINITIVE; transient failures (network, 429, 5xx)
     *  leave the tokens intact. */
    private suspend fun tryRefresh(): RefreshOutcome = refreshMutex.withLock {
        val rt = refresh
        if (rt.isEmpty()) return@withLock RefreshOutcome.DEFINITIVE
        try {
            var http = 0
            val resp: String? = withContext(Dispatchers.IO) {
                val url = URL(baseURL.trimEnd('/') + "/v1/auth/refresh")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.doOutput = true
                conn.setRequestProperty("User-Agent", USER_AGENT)
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                try {
                    val body = json.encodeToString(mapOf("refresh_token" to rt))
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    http = conn.responseCode
                    if (http !in 200..299) return@withContext null
                    conn.inputStream.use {
                        String(it.readBytes(MAX_BODY_BYTES))
                    }
                } catch (_: IOException) { null }
                finally { conn.disconnect() }
            }
            if (resp == null) {
                return@withLock if (http == 429 || http >= 500 || http == 0)
                    RefreshOutcome.TRANSIENT else RefreshOutcome.DEFINITIVE
            }
            val tp = json.decodeFromString(TokenPair.serializer(), resp)
            access = tp.accessToken; refresh = tp.refreshToken
            // Persist the rotated pair; a failed write only marks persistence as degraded.
            persistenceDegraded = persistTokens?.let { !it(access, refresh) } ?: false
            RefreshOutcome.SUCCESS
        } catch (c: CancellationException) {
            // Cancellation must propagate.
            throw c
        } catch (_: Throwable) {
            RefreshOutcome.TRANSIENT
        }
    }

    /** Definitive session death: clear both in-memory tokens and notify the
     *  app layer. */
    private fun reportSessionExpired() {
        access = ""; refresh = ""
        onSessionExpired?.invoke()
    }

    /** Authed request: one transparent refresh+retry on 401. A second 401 or a
     *  definitive refresh failure reports session expiry and rethrows; a
     *  transient refresh failure rethrows without retrying. */
    private suspend fun doRequest(
        method: String, path: String, body: String?, auth: Boolean,
        network: Network? = null,
        timeoutMs: Int = TIMEOUT_MS,
    ): String {
        return try {
            doRequestOnce(method, path, body, auth, network, timeoutMs)
        } catch (err: CpApiException) {
            if (err.httpStatus != 401 || !auth) throw err
            when (tryRefresh()) {
                RefreshOutcome.SUCCESS -> try {
                    doRequestOnce(method, path, body, auth, network, timeoutMs)
                } catch (retryErr: CpApiException) {
                    if (retryErr.httpStatus == 401) reportSessionExpired()
                    throw retryErr
                }
                RefreshOutcome.DEFINITIVE -> { reportSessionExpired(); throw err }
                RefreshOutcome.TRANSIENT -> throw err
            }
        }
    }

    private suspend fun doRequestOnce(
        method: String, path: String, body: String?, auth: Boolean,
        network: Network? = null, timeoutMs: Int = TIMEOUT_MS,
    ): String = withContext(Dispatchers.IO) {
        val url = URL(baseURL.trimEnd('/') + path)
        val conn = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("User-Agent", USER_AGENT)
        conn.setRequestProperty("Accept", "application/json")
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
        }
        if (auth) {
            val a = access
            if (a.isEmpty()) {
                throw CpApiException(401, "not_logged_in", "no access token")
            }
            conn.setRequestProperty("Authorization", "Bearer $a")
        }
        try {
            if (body != null) {
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // Cap the buffered response.
            val text = stream?.use { String(it.readBytes(MAX_BODY_BYTES)) } ?: ""
            if (code !in 200..299) {
                val parsed = runCatching {
                    val env = json.decodeFromString(ApiErrorEnvelope.serializer(), text)
                    env.error.code to env.error.message
                }.getOrElse { "unknown" to text }
                throw CpApiException(code, parsed.first, parsed.second)
            }
            text
        } catch (io: IOException) {
            throw CpApiException(0, "network", io.message ?: "network error")
        } finally {
            conn.disconnect()
        }
    }

    private fun InputStream.readBytes(max: Int): ByteArray {
        val out = ByteArrayOutputStreamCapped(max)
        val buf = ByteArray(4096)
        var n: Int
        while (this.read(buf).also { n = it } >= 0) {
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
