/*
 * Sends one DNS query over a given Network to an IPv4 resolver and reduces the result to a
 * ProbeOutcome. dns parses the resolver with resolverAddress, builds the packet with query, and
 * accepts a reply only when isAnswer matches its id and response bit. Any failure before the query
 * is sent gives UNOBSERVABLE, while a sent query with no matching reply gives NO_ANSWER.
 */
package com.peldetor.android.verify

import android.net.Network
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Connectivity-only tunnel probe: a bare DNS query to the tunnel network's resolver.
 *  An answer only shows that traffic flowed; it says nothing about PQC. */
object TunnelProbe {
    private val IPV4 = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")

    internal fun resolverAddress(dns: String): ByteArray? {
        val parts = IPV4.matchEntire(dns.split(',').first().trim())
            ?.groupValues?.drop(1)?.map { it.toInt() } ?: return null
        // A group like 300 passes the regex but is rejected here, so toByte only sees values that
        // fit one unsigned octet.
        if (parts.any { it > 255 }) return null
        return ByteArray(4) { parts[it].toByte() }
    }

    /**
     * Builds a 17-byte query for the root's NS records; the id goes big-endian into the first two
     * bytes, so only its low 16 bits count.
     */
    internal fun query(id: Int): ByteArray = byteArrayOf(
        (id shr 8).toByte(), id.toByte(),      // transaction id
        0x01, 0x00,                            // standard query, RD
        0x00, 0x01,                            // QDCOUNT = 1
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00,    // AN/NS/AR = 0
        0x00,                                  // QNAME root (\0)
        0x00, 0x02,                            // QTYPE NS (2)
        0x00, 0x01,                            // QCLASS IN (1)
    )

    /**
     * Requires a full 12-byte header, the same 16-bit id and the QR bit (top bit of byte 2), so
     * the probe's own query looped back isn't taken for a reply.
     */
    internal fun isAnswer(buf: ByteArray, len: Int, id: Int): Boolean =
        len >= 12 &&
        (buf[0].toInt() and 0xFF) == ((id shr 8) and 0xFF) &&
        (buf[1].toInt() and 0xFF) == (id and 0xFF) &&
        (buf[2].toInt() and 0x80) != 0

    /** Sends a query from [net] to the first entry of dns1 (port 53, IPv4 only) and looks for a matching reply. */
    suspend fun dns(net: Network?, dns1: String, timeoutMs: Int = 3000): ProbeOutcome =
        withContext(Dispatchers.IO) {
            val addr = resolverAddress(dns1) ?: return@withContext ProbeOutcome.UNOBSERVABLE
            if (net == null) return@withContext ProbeOutcome.UNOBSERVABLE
            val resolver = InetAddress.getByAddress(addr)
            // use closes the socket on every return path, early returns included.
            DatagramSocket().use { s ->
                try { net.bindSocket(s) } catch (e: IOException) { return@withContext ProbeOutcome.UNOBSERVABLE }
                // A random id in 0..65535 makes stray or stale replies unlikely to match.
                val id = SecureRandom().nextInt(0x10000)
                val q = query(id)
                try {
                    s.soTimeout = timeoutMs
                    s.send(DatagramPacket(q, q.size, resolver, 53))
                } catch (e: IOException) { return@withContext ProbeOutcome.UNOBSERVABLE }
                val buf = ByteArray(512)
                // No new receive starts after this deadline, though one already waiting can block
                // up to timeoutMs longer.
                val deadline = System.currentTimeMillis() + timeoutMs
                while (System.currentTimeMillis() < deadline) {
                    val p = DatagramPacket(buf, buf.size)
                    try { s.receive(p) } catch (e: SocketTimeoutException) { break } catch (e: IOException) { break }
                    // Source address, port 53 and header must all match before the probe counts as
                    // answered.
                    if (p.address == resolver && p.port == 53 && isAnswer(buf, p.length, id)) {
                        return@withContext ProbeOutcome.ANSWERED
                    }
                    // A datagram that doesn't match is ignored and the wait goes on.
                }
                // Reached when a receive times out or fails, or the deadline passes.
                ProbeOutcome.NO_ANSWER
            }
        }
}
