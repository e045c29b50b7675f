/*
 * Stand-in for the control-plane server: the real CP is a remote service that provisions exit
 * machines, so this loopback HTTP server (JDK com.sun.net.httpserver) answers exactly the calls
 * CpClient makes, from an accounts/servers JSON data file (stubs/cp-data.json). It plays the
 * exit's side of the ML-KEM-768 exchange and derives the session PSK with the app's own Pqc
 * functions. Test class path only; tests and the launcher share it via start(port, dataFile)/stop().
 */
package com.peldetor.android.stub

import com.peldetor.android.crypto.Pqc
import com.peldetor.android.crypto.PqcException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class CpStub {
    /** One provisioned device, held in [devices] under its WireGuard public key. */
    class Device(
        val publicKey: String, val deviceId: String, val attemptId: String,
        val serverId: String, val assignedIp: String, val account: String,
    ) {
        /** The session PSK as 64 lowercase hex once finalize-pqc succeeded, else "". */
        @Volatile var pskHex: String = ""
        internal var pqc: Pending? = null
    }

    /** What the exit keeps between /connect and /connect/finalize-pqc. */
    internal class Pending(
        val version: Int, val ekClient: ByteArray, val agent: Pqc.KeyPair, val ct1: ByteArray,
        val ss1: ByteArray, val wgPubClient: ByteArray, val wgPubAgent: ByteArray,
    )

    private class Session(val email: String, val refresh: String, val expiresAt: Long)

    /** Lifetime of newly issued access tokens; a test may set it short. */
    @Volatile var accessTokenTtlMillis: Long = 15 * 60_000L
    /** Served by /downloads/manifest.json; loaded from the data file, settable. */
    @Volatile var latestAndroidVersion: String = ""
    /** Devices by WireGuard public key. */
    val devices: MutableMap<String, Device> = ConcurrentHashMap()
    /** Refresh tokens revoked by /v1/auth/logout (rotated ones are simply used up). */
    val revokedRefreshTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val whatIsMyIpCount = AtomicInteger()
    /** Number of answered /v1/whatismyip calls. */
    val whatIsMyIpCalls: Int get() = whatIsMyIpCount.get()
    val port: Int get() = server?.address?.port ?: -1
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private var server: HttpServer? = null
    private val rnd = SecureRandom()
    private val accounts = ConcurrentHashMap<String, JsonObject>()
    private var servers: List<JsonObject> = emptyList()
    private val accessTokens = ConcurrentHashMap<String, Session>()
    private val refreshTokens = ConcurrentHashMap<String, String>() // refresh token -> email
    private val nextHost = AtomicInteger(2)

    /** Loads [dataFile] and listens on 127.0.0.1:[port] (0 picks a free port, see [port]). */
    @Synchronized
    fun start(port: Int, dataFile: File): CpStub {
        check(server == null) { "already started" }
        val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
        data.getValue("accounts").jsonArray.forEach {
            accounts[it.jsonObject.opt("email")!!.lowercase()] = it.jsonObject
        }
        servers = data.getValue("servers").jsonArray.map { it.jsonObject }
        latestAndroidVersion = data.opt("latest_android_version") ?: ""
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "cp-stub").apply { isDaemon = true } }
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    @Synchronized
    fun stop() {
        val s = server ?: return
        s.stop(0)
        (s.executor as? ExecutorService)?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val r = try {
            route(ex)
        } catch (r: Reply) {
            r
        } catch (e: Exception) {
            Reply(500, err("internal", "stand-in failure"))
        }
        val bytes = r.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(r.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Reply = when (ex.requestMethod + " " + ex.requestURI.path) {
        "POST /v1/auth/login" -> login(body(ex))
        "POST /v1/auth/refresh" -> refresh(body(ex))
        "POST /v1/auth/logout" -> logout(body(ex))
        "GET /downloads/manifest.json" -> ok(obj("android" to obj("version" to latestAndroidVersion)))
        "GET /v1/servers" -> { auth(ex); ok(obj("servers" to JsonArray(servers))) }
        "POST /v1/connect" -> connect(auth(ex), body(ex))
        "POST /v1/connect/finalize-pqc" -> finalizePqc(auth(ex), body(ex))
        "POST /v1/disconnect" -> disconnect(auth(ex), body(ex))
        "GET /v1/whatismyip" -> {
            val email = auth(ex)
            whatIsMyIpCount.incrementAndGet()
            val country = devices.values.firstOrNull { it.account == email }
                ?.let { d -> servers.firstOrNull { it.opt("id") == d.serverId }?.opt("country_code") }
            ok(obj("ip" to ex.remoteAddress.address.hostAddress, "country_code" to (country ?: "")))
        }
        "GET /v1/account/bandwidth/today" -> ok(accounts[auth(ex)]?.get("usage") ?: obj())
        else -> fail(404, "not_found", "no such endpoint")
    }

    private fun auth(ex: HttpExchange): String {
        val h = ex.requestHeaders.getFirst("Authorization") ?: ""
        if (!h.startsWith("Bearer ")) fail(401, "unauthorized", "missing bearer token")
        val s = accessTokens[h.removePrefix("Bearer ")] ?: fail(401, "invalid_token", "unknown access token")
        if (System.currentTimeMillis() >= s.expiresAt) fail(401, "token_expired", "access token expired")
        return s.email
    }

    private fun issue(email: String): Reply {
        val access = token()
        val refresh = token()
        accessTokens[access] = Session(email, refresh, System.currentTimeMillis() + accessTokenTtlMillis)
        refreshTokens[refresh] = email
        return ok(obj("access_token" to access, "refresh_token" to refresh))
    }

    private fun login(b: JsonObject): Reply {
        val email = b.need("email").trim().lowercase()
        val acct = accounts[email]
        if (acct == null || acct.opt("password") != b.need("password")) {
            fail(401, "invalid_credentials", "email or password is wrong")
        }
        return issue(email)
    }

    private fun refresh(b: JsonObject): Reply {
        val email = refreshTokens.remove(b.need("refresh_token"))
            ?: fail(401, "invalid_refresh_token", "refresh token unknown or already used")
        return issue(email)
    }

    private fun logout(b: JsonObject): Reply {
        val rt = b.need("refresh_token")
        if (refreshTokens.remove(rt) != null) {
            revokedRefreshTokens += rt
            accessTokens.values.removeIf { it.refresh == rt }
        }
        return ok(obj())
    }

    private fun connect(email: String, b: JsonObject): Reply {
        val pub = b.need("public_key")
        val wgPub = decode(pub)?.takeIf { it.size == 32 }
            ?: fail(400, "invalid_public_key", "public_key must be a base64 32-byte key")
        val srv = servers.firstOrNull { it.opt("id") == b.opt("server_id") }
            ?: fail(404, "server_not_found", "unknown server")
        val n = nextHost.getAndIncrement() // 100.64.0.0/10: 100.64.0.2, 100.64.0.3, ...
        val ip = "100.${64 + ((n shr 16) and 63)}.${(n shr 8) and 255}.${n and 255}"
        val dev = Device(pub, UUID.randomUUID().toString(), token(), srv.opt("id")!!, ip, email)
        val out = linkedMapOf<String, Any?>(
            "device_id" to dev.deviceId, "assigned_ip" to ip,
            "server_pub_key" to srv.opt("wg_public_key"), "endpoint" to srv.opt("endpoint"),
            "dns" to "100.64.0.1", "allowed_ips" to "0.0.0.0/0", "attempt_id" to dev.attemptId,
        )
        val ekB64 = b.opt("pqc_encap_key")
        if (ekB64 != null) {
            val version = (b["pqc_derivation_version"] as? JsonPrimitive)?.intOrNull ?: Pqc.DERIVATION_V1
            if (version != Pqc.DERIVATION_V1 && version != Pqc.DERIVATION_V2) {
                fail(400, "unsupported_pqc_version", "pqc_derivation_version $version is not supported")
            }
            val ek = decode(ekB64)?.takeIf { it.size == Pqc.ENCAP_KEY_SIZE }
                ?: fail(400, "invalid_pqc_key", "pqc_encap_key must be a base64 ML-KEM-768 key")
            val (ss1, ct1) = try { Pqc.encapsulate(ek) } catch (e: PqcException) {
                fail(400, "invalid_pqc_key", "pqc_encap_key was refused")
            }
            val agent = Pqc.generateKeyPair()
            dev.pqc = Pending(version, ek, agent, ct1, ss1, wgPub, decode(srv.opt("wg_public_key")!!)!!)
            out += listOf(
                "pqc_ciphertext1" to b64(ct1), "pqc_agent_encap_key" to b64(agent.encapKey),
                "pqc_requires_finalize" to true, "pqc_derivation_version" to version,
            )
        }
        devices[pub] = dev
        return ok(obj(out))
    }

    private fun finalizePqc(email: String, b: JsonObject): Reply {
        val id = b.need("device_id")
        val dev = devices.values.firstOrNull { it.deviceId == id && it.account == email }
            ?: fail(404, "device_not_found", "unknown device")
        b.opt("attempt_id")?.let { if (it != dev.attemptId) fail(409, "attempt_mismatch", "attempt_id does not match") }
        if (b.opt("server_id") != dev.serverId) fail(400, "server_mismatch", "server_id does not match the device")
        val p = dev.pqc ?: fail(409, "pqc_not_pending", "no post-quantum exchange pending")
        val ct2 = decode(b.need("ciphertext2")) ?: fail(400, "invalid_ciphertext", "ciphertext2 is not base64")
        val psk = try {
            val ss2 = p.agent.decapsulate(ct2) // client -> agent
            if (p.version == Pqc.DERIVATION_V2) {
                val ctx = Pqc.Context(p.ekClient, p.agent.encapKey, p.ct1, ct2, p.wgPubClient, p.wgPubAgent,
                    Pqc.rawUuid(dev.deviceId))
                Pqc.derivePskV2(ctx, p.ss1, ss2)
            } else {
                Pqc.derivePsk(p.ss1, ss2)
            }
        } catch (e: PqcException) {
            fail(400, "invalid_ciphertext", "ciphertext2 is not a valid ML-KEM-768 ciphertext")
        }
        dev.pqc = null
        dev.pskHex = psk.joinToString("") { "%02x".format(it) }
        return ok(obj("status" to "ok"))
    }

    private fun disconnect(email: String, b: JsonObject): Reply {
        val pub = b.need("public_key")
        val attempt = b.opt("attempt_id")
        val dev = devices[pub]?.takeIf { it.account == email && (attempt == null || it.attemptId == attempt) }
            ?: fail(404, "device_not_found", "no device for that key")
        devices.remove(pub, dev)
        return ok(obj("status" to "ok"))
    }

    private fun body(ex: HttpExchange): JsonObject = try {
        Json.parseToJsonElement(String(ex.requestBody.readBytes())).jsonObject
    } catch (e: Exception) {
        fail(400, "bad_request", "body is not a JSON object")
    }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { rnd.nextBytes(it) })

    private class Reply(val status: Int, val body: JsonElement) : RuntimeException(null, null, false, false)

    private companion object {
        fun ok(body: JsonElement) = Reply(200, body)
        fun err(code: String, message: String) = obj("error" to obj("code" to code, "message" to message))
        fun fail(status: Int, code: String, message: String): Nothing = throw Reply(status, err(code, message))
        fun JsonObject.opt(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun JsonObject.need(k: String): String = opt(k) ?: fail(400, "bad_request", "missing field $k")
        fun decode(s: String): ByteArray? = try { Base64.getDecoder().decode(s) } catch (e: IllegalArgumentException) { null }
        fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        fun obj(vararg kv: Pair<String, Any?>): JsonObject = obj(kv.toMap())
        fun obj(m: Map<String, Any?>): JsonObject = JsonObject(m.filterValues { it != null }.mapValues { (_, v) ->
            when (v) {
                is JsonElement -> v
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        })
    }
}
