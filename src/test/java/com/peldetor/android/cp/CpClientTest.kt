/*
 * Exercises CpClient against a com.sun HttpServer on a free loopback port, whose one handler logs
 * each request's path and Authorization header into calls and answers from routes. Each test fills
 * routes, restores tokens, then asserts on the returned value or thrown CpApiException, the
 * recorded call sequence, the onSessionExpired count and the tokens left in the client. Beyond
 * HTTP it checks how AppVersion.isNewer orders version strings and how ByteArrayOutputStreamCapped
 * truncates.
 */
package com.peldetor.android.cp

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: an exception crossing withContext makes kotlinx-coroutines load android.os.Build,
// which fails on a plain JVM and then breaks every later Robolectric test in that JVM.
@RunWith(RobolectricTestRunner::class)
class CpClientTest {
    /** Path -> (Authorization header -> status and body); status -1 drops the connection unanswered. */
    private val routes = ConcurrentHashMap<String, (String?) -> Pair<Int, String>>()
    /**
     * A copy-on-write list, since the server's handler thread appends while the test thread reads
     * and clears it.
     */
    private val calls = CopyOnWriteArrayList<String>()
    /**
     * Port 0 asks the OS for a free port, which the client URL reads back; backlog 0 means the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val client = CpClient("http://127.0.0.1:${server.address.port}/")
    /**
     * Counts onSessionExpired callbacks; tests reset it by hand between cases.
     */
    private var expired = 0

    @Before fun start() {
        server.createContext("/") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization")
            // Logged before routing, so unrouted and unanswered requests still appear; a missing
            // header is logged as null.
            calls += ex.requestURI.path + " " + auth
            // Unrouted paths answer 404 with an empty body.
            val (code, body) = routes[ex.requestURI.path]?.invoke(auth) ?: (404 to "")
            if (code >= 0) {
                val b = body.toByteArray()
                // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
                // one.
                ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            // With a negative code no headers were sent, so closing here makes the client see a
            // dropped connection.
            ex.close()
        }
        server.start()
        client.onSessionExpired = { expired++ }
    }

    @After fun stop() = server.stop(0)

    private fun err(code: String, msg: String) = """{"error":{"code":"$code","message":"$msg"}}"""
    private val servers = 200 to """{"servers":[{"id":"s1","country_code":"DE"}]}"""
    private val rotated = 200 to """{"access_token":"a2","refresh_token":"r2"}"""
    private fun refreshes() = calls.count { it.startsWith("/v1/auth/refresh") }

    /**
     * Returns the CpApiException thrown by block; the AssertionError raised when block returns
     * normally is not caught and fails the test.
     */
    private fun <T> failure(block: suspend () -> T): CpApiException =
        try { runBlocking { block() }; throw AssertionError("no CpApiException") } catch (e: CpApiException) { e }

    @Test fun unauthorizedCallRefreshesOnceAndRetries() {
        routes["/v1/auth/refresh"] = { rotated }
        // A 401 with the old token, a success with the rotated one.
        routes["/v1/servers"] = { if (it == "Bearer a2") servers else 401 to err("token_expired", "x") }
        client.restoreTokens("a1", "r1")
        assertEquals("s1", runBlocking { client.listServers() }.single().id)
        // Exactly one refresh, sent with no bearer header, sits between the failed call and its
        // retry with the new token.
        assertEquals(listOf("/v1/servers Bearer a1", "/v1/auth/refresh null", "/v1/servers Bearer a2"), calls)
        assertEquals("a2" to "r2", client.accessToken() to client.refreshToken())
        assertEquals(0, expired)

        // Still 401 after a successful refresh: no second refresh, the session is reported dead.
        calls.clear()
        routes["/v1/servers"] = { 401 to err("token_expired", "x") }
        client.restoreTokens("a1", "r1")
        // The second 401 is not retried and no second refresh is sent; the call fails, the session
        // is reported expired and both tokens become empty strings.
        assertEquals(401, failure { client.listServers() }.httpStatus)
        assertEquals(1, refreshes())
        assertEquals(1, expired)
        assertEquals("" to "", client.accessToken() to client.refreshToken())
    }

    @Test fun refusedRefreshExpiresSessionTransientKeepsTokens() {
        routes["/v1/servers"] = { 401 to err("token_expired", "x") }
        // Refresh answer -> whether the session is reported expired (and the tokens cleared).
        for ((refresh, definitive) in listOf(401 to true, 403 to true, 429 to false, 500 to false, -1 to false)) {
            // Counters reset per case so each refresh status is judged alone; 401 and 403 end the
            // session, while 429, 500 and a dropped connection keep the tokens.
            calls.clear(); expired = 0
            routes["/v1/auth/refresh"] = { refresh to err("refused", "x") }
            client.restoreTokens("a1", "r1")
            val e = failure { client.listServers() }
            // Whatever the refresh answers, the caller sees the original 401 token_expired.
            assertEquals("$refresh", 401 to "token_expired", e.httpStatus to e.code)
            assertEquals("$refresh", if (definitive) 1 else 0, expired)
            assertEquals("$refresh", if (definitive) "" to "" else "a1" to "r1",
                client.accessToken() to client.refreshToken())
            // The servers call is never retried when the refresh fails.
            assertEquals("$refresh", 1, calls.count { it.startsWith("/v1/servers") })
        }
    }

    @Test fun errorBodiesBecomeCpApiException() {
        client.restoreTokens("a1", "r1")
        routes["/v1/auth/refresh"] = { rotated }
        // Status and body of the login answer -> status, code and message of the exception.
        for ((reply, want) in listOf(
            (401 to err("invalid_credentials", "wrong password")) to Triple(401, "invalid_credentials", "wrong password"),
            (502 to "bad gateway") to Triple(502, "unknown", "bad gateway"),
            (500 to "") to Triple(500, "unknown", ""),
            (-1 to "") to Triple(0, "network", null),
        )) {
            routes["/v1/auth/login"] = { reply }
            // A JSON error body gives its code and message; any other body gives code unknown with
            // the raw body as message; a dropped connection gives status 0 and code network, whose
            // message is not checked.
            val e = failure { client.login("u@x", "pw") }
            assertEquals(want.first to want.second, e.httpStatus to e.code)
            if (want.third != null) {
                assertEquals("cp api error: http=${want.first} code=${want.second} msg=${want.third}", e.message)
            }
        }
        // An unauthenticated 401 never triggers a refresh.
        assertEquals(0 to 0, refreshes() to expired)
    }

    @Test fun exitCatalogMaps404ToNullAndCapsBodies() {
        client.restoreTokens("a1", "r1")
        routes["/v1/exit-catalog"] = { 404 to err("not_found", "none") }
        // 404 means no catalog and comes back as null, while other errors still throw.
        assertNull(runBlocking { client.exitCatalog() })
        routes["/v1/exit-catalog"] = { 500 to err("internal", "x") }
        assertEquals(500, failure { client.exitCatalog() }.httpStatus)
        // A body past MAX_BODY_BYTES (1 MiB) is cut to it.
        val big = "x".repeat((1 shl 20) + 10)
        routes["/v1/exit-catalog"] = { 200 to big }
        // 1 shl 20 is 1,048,576, so the 1,048,586-byte body comes back as its first 1,048,576
        // bytes.
        assertEquals(big.take(1 shl 20), String(runBlocking { client.exitCatalog() }!!))
    }

    @Test fun latestAppVersionIsNullOnAnyFailure() {
        for ((reply, want) in listOf(
            (200 to """{"android":{"version":"0.2.0"},"ios":{"version":"9"}}""") to "0.2.0",
            (200 to """{"ios":{"version":"9"}}""") to null,
            (200 to "not json") to null,
            (-1 to "") to null,
        )) {
            routes["/downloads/manifest.json"] = { reply }
            // Only a JSON body with android.version yields a version; a missing key, non-JSON text
            // and a dropped connection all give null rather than throwing.
            assertEquals("$reply", want, runBlocking { client.latestAppVersion() })
        }
    }

    @Test fun isNewerComparesNumericReleases() {
        for ((latest, current, want) in listOf(
            Triple("0.2.0", "0.1.0+1226.gae6d3a1-debug", true),
            Triple("0.1.0", "0.1.0+1226.gae6d3a1-debug", false),
            Triple("0.1.0+9-debug", "0.1.0", false),
            Triple("0.1.1-rc1", "0.1.0", true),
            Triple("1.10.0", "1.9.9", true),
            Triple("1.9.9", "1.10", false),
            Triple("1.2", "1.2.0", false),
            Triple("1.2.0.1", "1.2", true),
            Triple(null, "0.1.0", false),
            Triple("", "0.1.0", false),
            Triple("1.x", "0.1.0", false),
            Triple("2.0", "dev", false),
        )) assertEquals("$latest vs $current", want, AppVersion.isNewer(latest, current))
    }

    @Test fun cappedStreamKeepsOnlyTheFirstCapBytes() {
        val src = ByteArray(20) { it.toByte() }
        val out = ByteArrayOutputStreamCapped(10)
        out.write(src, 0, 8)
        out.write(src, 12, 5) // only 2 of these fit
        out.write(src, 0, 4) // full: dropped
        // With a cap of 10 the result is src[0..7] followed by src[12..13].
        assertArrayEquals(src.copyOfRange(0, 8) + src.copyOfRange(12, 14), out.toByteArray())
    }
}
