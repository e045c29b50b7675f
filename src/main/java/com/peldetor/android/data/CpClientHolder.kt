/*
 * Keeps one process-wide control-plane client whose tokens survive restarts through TokenStore,
 * and builds the connect flow with an optional post-quantum exchange on top of it. Callers get the
 * instance from get(), which builds it once with restored tokens and a hook that persists rotated
 * tokens. connect picks a keypair per policy, verifies the exit catalog, calls the client's
 * connect, then checks the offer, authorizes the server against the catalog and may derive a
 * 32-byte preshared key; any failure after the request revokes the peer. A last-peer breadcrumb in
 * TokenStore lets a later call revoke a leftover peer. Network helpers find the VPN Network for
 * the IP check and the tunnel DNS list.
 */
package com.peldetor.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.peldetor.android.BuildConfig
import com.peldetor.android.auth.TokenStore
import com.peldetor.android.cp.BandwidthToday
import com.peldetor.android.cp.CpApiException
import com.peldetor.android.cp.CpClient
import com.peldetor.android.crypto.ExitCatalog
import com.peldetor.android.crypto.Pqc
import com.peldetor.android.crypto.PqcException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** App-scoped wrapper around [CpClient] whose tokens are restored from, and persisted through,
 *  [TokenStore]. */
class CpClientHolder private constructor(
    private val client: CpClient,
    private val store: TokenStore,
    // Application context, used to look up the VPN Network and its LinkProperties.
    private val appContext: Context,
    // Disk-backed catalog floor + user PQC switch.
    private val security: SecurityPrefs,
) {

    /**
     * Delegates to the client, so it also reflects tokens restored in build, not only a login in
     * this process.
     */
    fun isLoggedIn(): Boolean = client.isLoggedIn()

    /** The user's "Require PQC v2" switch, stored in [SecurityPrefs]. */
    var userRequiresPqcV2: Boolean
        get() = security.requirePqcV2
        set(value) { security.requirePqcV2 = value }

    /**
     * Revokes the peer recorded by the last successful connect, if any, then drops that
     * breadcrumb. A no-op when logged out or when no peer has been recorded.
     */
    suspend fun reapStalePeerIfAny() {
        if (!isLoggedIn()) return
        val pub = store.loadLastPeerPubkey()
        if (pub.isEmpty()) return
        // Unscoped revoke. If it throws, the breadcrumb below is not cleared, so the next call
        // retries the same key.
        revoke(pub, null)
        // Conditional clear: if a connect recorded a newer key while revoke was suspended, that
        // newer breadcrumb is kept.
        store.clearLastPeerPubkeyIf(pub)
    }

    /** Record (or refresh) the most recently provisioned device public key — the reap breadcrumb. */
    fun rememberActivePeer(pubkey: String) {
        store.saveLastPeerPubkey(pubkey)
    }

    /** Clear the reap breadcrumb, but only if it still matches [pubkey], so a superseded pubkey
     *  can't erase a newer connect's tracked peer. */
    fun forgetActivePeer(pubkey: String) {
        store.clearLastPeerPubkeyIf(pubkey)
    }

    /** Drop a peer at the CP. `attemptID` is non-null only on the failed-connect rollback, where it
     *  scopes the delete to that one attempt. */
    suspend fun revoke(publicKey: String, attemptID: String?) {
        client.revoke(publicKey, attemptID)
    }

    /** When the client reports an expired session, clear the stored tokens and then run
     *  [callback]. */
    fun setOnSessionExpired(callback: () -> Unit) {
        // The wrapper clears stored tokens before the app callback runs, so the callback never
        // sees the stale pair on disk.
        client.onSessionExpired = {
            store.clear()
            callback()
        }
    }

    suspend fun login(email: String, password: String) {
        client.login(email, password)
        // Tokens are saved only after login returns normally; a failed login leaves the stored
        // pair untouched.
        store.save(client.accessToken(), client.refreshToken())
    }

    suspend fun logout() {
        client.logout()
        // The store is cleared only after the client call returns; if logout throws, the stored
        // tokens remain.
        store.clear()
    }

    /** Wipe the stored token pair only; the client's in-memory tokens stay until [logout]. */
    fun clearStoredSession() = store.clear()

    suspend fun listServers(): List<Server> = client.listServers().map {
        // Field-by-field copy of each client record into the app's Server type, keeping the CP's
        // order.
        Server(it.id, it.countryCode, it.city, it.hostname, it.endpoint, it.wgPublicKey, it.loadPct, it.peerCount)
    }

    /** "Require PQC v2" (fail-closed): when true, [connect] refuses to proceed without a verified
     *  exit catalog and keygen failure is not allowed to fall back to classical. True if either the
     *  build-time [REQUIRE_PQC] default or the user's switch in [SecurityPrefs] is on. */
    fun requirePqcV2(): Boolean = REQUIRE_PQC || security.requirePqcV2

    /**
     * Provision a peer at the CP and, when the CP asks for it, complete the ML-KEM exchange and
     * derive the WireGuard preshared key. Any failure after the CP may have committed a peer rolls
     * that peer back before the error propagates.
     */
    suspend fun connect(publicKey: String, serverID: String): PeerConfig {
        // Read once, so flipping the switch mid-connect cannot change this attempt's policy or the
        // requirePqcV2 stamped on the result.
        val strict = requirePqcV2()
        // Set only by the fallback callback and reported as pqc_keygen_failed in the returned
        // config.
        var keygenFailed = false
        // kp is null when no keypair is used; the request then carries no encap key and no
        // pqcVersion.
        val kp = PqcPolicy.keygen(
            strict = strict,
            onFallback = {
                keygenFailed = true
                Log.w(TAG, "pqc: keygen failed, falling back to classical: ${it::class.java.simpleName}")
            },
            gen = { Pqc.generateKeyPair() },
        )
        // The catalog is resolved before /connect, so a strict refusal here happens before the CP
        // can provision anything and needs no rollback.
        val (catalog, catalogReason) = verifiedExitCatalog()
        if (strict && catalog == null) {
            throw ExitCatalog.CatalogException(
                catalogReason, "no verified exit catalog; strict mode refuses")
        }
        // pqcVersion 2 is sent only together with an encap key, never on its own.
        val pc = try {
            client.connect(
                publicKey, serverID,
                pqcEncapKeyB64 = kp?.encapKeyBase64(),
                pqcDerivationVersion = if (kp != null) Pqc.DERIVATION_V2 else null,
            )
        } catch (t: Throwable) {
            // The CP may have provisioned a peer before the call failed; ask it to drop ours.
            if (connectFailureMayHaveProvisioned(t)) revoke(publicKey, attemptID = null)
            // The original error propagates after the optional rollback.
            throw t
        }
        // A /connect that reached this point may have provisioned even if a local step below now
        // fails — the attempt id scopes the rollback.
        val attemptID = pc.attemptID.takeIf { it.isNotEmpty() }
        // An empty attempt id from the CP became null above, so a rollback in the catch below is
        // then unscoped.
        try {
            // Protocol/downgrade checks on the CP offer.
            Pqc.checkOffer(
                requiresFinalize = pc.pqcRequiresFinalize,
                ciphertext1 = pc.pqcCiphertext1,
                agentEncapKey = pc.pqcAgentEncapKey,
                version = pc.pqcDerivationVersion,
            )
            // Pin the agreed KDF generation from the CP offer.
            val agreedVersion = Pqc.resolveDerivation(
                pc.pqcDerivationVersion, pc.pqcRequiresFinalize, strict)
            // With no keypair, a finalize request is refused; without one the flow continues
            // classically.
            if (kp == null) {
                // No keypair generated: REFUSE a server that demands a PQ finalize instead of
                // silently taking a classical downgrade.
                if (pc.pqcRequiresFinalize) {
                    throw PqcException("server requested a PQ exchange this client did not start")
                }
            }
            // Authorize against the verified catalog BEFORE any ct2 gets encapsulated.
            catalog?.authorize(serverID, pc.serverPubKey, pc.endpoint)
            // Stays empty on every classical path, which makes pqc_active false and
            // pqc_version 0 in the result.
            var pskHex = ""
            // Finalize runs only when both sides want it: this client made a keypair and the
            // server asked for it.
            if (kp != null && pc.pqcRequiresFinalize) {
                // ML-KEM path: decap ct1 before the finalize ack, then encap to the server key + ack.
                val ss1 = kp.decapsulate(
                    Pqc.decodeBase64(pc.pqcCiphertext1))
                val (ss2, ct2) = Pqc.encapsulate(
                    Pqc.decodeBase64(pc.pqcAgentEncapKey))
                val ct2B64 = Pqc.b64(ct2)
                // The finalize ack is sent before the key is derived, so a later derivation or
                // size failure still reaches the scoped revoke in the catch.
                client.finalizePqc(pc.deviceID, serverID, ct2B64, attemptID = attemptID)
                // agreedVersion 2 picks the transcript-bound KDF; any other resolved value uses
                // the v1 derivation.
                val psk = if (agreedVersion == Pqc.DERIVATION_V2) {
                    // v2 KDF: binds the exchange transcript (keys, ciphertexts, WG keys, device id).
                    Pqc.derivePskV2(
                        Pqc.Context(
                            ekClient = kp.encapKey,
                            ekAgent = Pqc.decodeBase64(pc.pqcAgentEncapKey),
                            ct1 = Pqc.decodeBase64(pc.pqcCiphertext1),
                            ct2 = ct2,
                            wgPubClient = Pqc.decodeBase64(publicKey),
                            wgPubAgent = Pqc.decodeBase64(pc.serverPubKey),
                            deviceId = Pqc.rawUuid(pc.deviceID),
                        ),
                        ss1, ss2,
                    )
                } else {
                    Pqc.derivePsk(ss1, ss2) // legacy v1
                }
                // A WireGuard PresharedKey is exactly 32 bytes.
                if (psk.size != Pqc.PSK_SIZE) throw PqcException(
                    "derived PSK is ${psk.size} bytes, want 32")
                // Two lowercase hex digits per byte, with negative bytes taken unsigned, so -1
                // becomes "ff" and 32 bytes give 64 characters.
                pskHex = psk.joinToString("") { "%02x".format(it) }
            } else if (kp != null) {
                // A keypair existed but the server did not ask to finalize; keygenFailed stays
                // false, so this classical peer is not marked as a fallback.
                Log.i(TAG, "pqc: server did not request finalize; classical peer")
            }
            // Snapshot the catalog version the connect was authorized against.
            return PeerConfig(
                device_id = pc.deviceID,
                assigned_ip = pc.assignedIP,
                server_pub_key = pc.serverPubKey,
                endpoint = pc.endpoint,
                dns = pc.dns,
                allowed_ips = pc.allowedIPs,
                wg_conf = pc.wgConf,
                preshared_key_hex = pskHex,
                pqc_active = pskHex.isNotEmpty(),
                pqc_version = if (pskHex.isNotEmpty()) agreedVersion else 0,
                pqc_keygen_failed = keygenFailed,
                attempt_id = pc.attemptID,
                exit_catalog_version = catalog?.version ?: 0L,
                pqc_strict = strict,
            )
        } catch (t: Throwable) {
            // Any local failure after /connect leaves a peer committed at the CP; roll it back
            // scoped to this attempt, then rethrow the original error.
            Log.w(TAG, "connect failed after /v1/connect provisioned state; revoking attempt")
            // Scoped to attemptID, which is null when the CP returned none; the same error is then
            // rethrown.
            revoke(publicKey, attemptID)
            throw t
        }
    }

    suspend fun disconnect(publicKey: String) {
        client.disconnect(publicKey)
    }

    /**
     * Fetch and verify the signed exit catalog against the stored anti-rollback floor, or say why
     * there is none. The floor is raised only after a verified signature.
     */
    private suspend fun verifiedExitCatalog():
        Pair<ExitCatalog.Catalog?, ExitCatalog.Reason> {
        // With no roots configured, it returns NO_ROOTS without any network call.
        val roots = ExitCatalog.PRODUCTION_ROOTS
        if (roots.isEmpty()) {
            return null to ExitCatalog.Reason.NO_ROOTS
        }
        // Only an API failure or a missing envelope counts as "unavailable".
        val envelope = try {
            // Only CpApiException is absorbed; any other error propagates out of connect before
            // /connect is sent, so nothing needs a rollback.
            client.exitCatalog()
        } catch (e: CpApiException) {
            null
        } ?: return null to ExitCatalog.Reason.UNAVAILABLE
        // A negative stored floor is clamped, so -5 is passed as 0.
        val floor = maxOf(0L, security.catalogFloor())
        return try {
            // Any rejection surfaces as CatalogException, whose reason becomes the second value
            // returned to connect.
            val c = ExitCatalog.verify(
                envelope, roots,
                System.currentTimeMillis(), floor)
            security.raiseCatalogFloor(c.version)  // raise ONLY after a verified signature
            c to ExitCatalog.Reason.UNAVAILABLE
        } catch (e: ExitCatalog.CatalogException) {
            Log.w(TAG, "exit catalog rejected: ${e.reason}")
            null to e.reason
        }
    }

    /** The first network with VPN transport, or null when none is up (or no ConnectivityManager). */
    fun vpnNetwork(): Network? {
        // With no ConnectivityManager there is no way to find the tunnel, so the answer is null.
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return null
        // Returns the first match in allNetworks order; later VPN networks are ignored.
        for (n in cm.allNetworks) {
            if (cm.getNetworkCapabilities(n)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return n
        }
        return null
    }

    suspend fun bandwidthToday(): BandwidthToday = client.bandwidthToday()

    suspend fun latestAppVersion(): String? = client.latestAppVersion()

    suspend fun whatIsMyIp(): WhatIsMyIp {
        // Passes the VPN Network, which is null when no tunnel is up, so the client can target the
        // tunnel for this lookup.
        val net = vpnNetwork()
        val w = client.whatIsMyIp(net)
        return WhatIsMyIp(w.ip, w.countryCode)
    }

    /**
     * The DNS server addresses in the VPN network's LinkProperties. Empty when the tunnel isn't up.
     */
    fun tunnelDnsServers(): List<String> {
        // Both a missing ConnectivityManager and a missing VPN network give an empty list;
        // addresses whose hostAddress is null are dropped.
        val cm = appContext.getSystemService(ConnectivityManager::class.java)
            ?: return emptyList()
        val net = vpnNetwork() ?: return emptyList()
        return cm.getLinkProperties(net)?.dnsServers
            ?.mapNotNull { it.hostAddress } ?: emptyList()
    }

    companion object {
        private const val TAG = "CpClientHolder"

        /**
         * Volatile so the unlocked read in get sees a fully built holder published by another
         * thread.
         */
        @Volatile private var instance: CpClientHolder? = null

        val CP_URL: String = "https://login.example"

        /** Build-time default for "Require PQC v2"; the user's switch is in [SecurityPrefs]. */
        const val REQUIRE_PQC: Boolean = false

        /**
         * Double-checked locking: the fast path skips the lock, and the recheck inside it keeps
         * build to at most one run.
         */
        fun get(context: Context): CpClientHolder = instance ?: synchronized(this) {
            // The application context is stored, never the caller's, so the singleton does not
            // hold an Activity.
            instance ?: build(context.applicationContext).also { instance = it }
        }

        private fun build(appContext: Context): CpClientHolder {
            val client = CpClient(BuildConfig.CP_BASE_URL_OVERRIDE.ifEmpty { CP_URL })
            val store = TokenStore.create(appContext)
            // Restore a previous session's tokens so requests are authorized right after launch.
            val (a, r) = store.load()
            // Restores only when at least one token is non-empty; a store with no saved session
            // leaves the client logged out.
            if (a.isNotEmpty() || r.isNotEmpty()) client.restoreTokens(a, r)
            // Persist a rotated pair on the IO dispatcher. A failed write is logged (no token
            // values) and reported back as false.
            client.persistTokens = { acc, ref ->
                withContext(Dispatchers.IO) {
                    // The commit result is the callback's return value, so the client learns
                    // whether the rotated pair reached disk.
                    val durable = store.commit(acc, ref)
                    if (!durable) Log.w(
                        TAG,
                        "rotated tokens not persisted; re-login may be needed next launch",
                    )
                    durable
                }
            }
            // SecurityPrefs.get supplies the catalog floor and the user's PQC switch that connect
            // and verifiedExitCatalog read.
            return CpClientHolder(client, store, appContext, SecurityPrefs.get(appContext))
        }
    }
}

// connectFailureMayHaveProvisioned: could the control plane have provisioned
// this device even though the connect attempt failed on our side?
//
// A CpApiException with a 4xx status is a definite refusal, so nothing was
// provisioned. A status of 0, a 5xx status, or any other throwable (no HTTP
// response at all) is ambiguous and is treated as possibly-provisioned.
internal fun connectFailureMayHaveProvisioned(t: Throwable): Boolean {
    // Every status from 1 to 499 counts as a refusal, so 404 gives false, while 503 or 0 gives
    // true.
    return when (t) {
        is CpApiException -> t.httpStatus == 0 || t.httpStatus >= 500
        else -> true  // no HTTP response at all, so the CP state is unknown
    }
}
