package com.peldetor.android.tunnel

import androidx.test.core.app.ApplicationProvider
import com.peldetor.android.data.PeerConfig
import com.wireguard.android.backend.GoBackend
import com.wireguard.crypto.KeyPair
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelControllerTest {
    private val tc = TunnelController.get(ApplicationProvider.getApplicationContext())
    private val priv = KeyPair().privateKey.toBase64()
    private val serverKey = KeyPair().publicKey.toBase64()
    private fun peer(psk: String, catalog: Long = 0L) = PeerConfig("d", "100.64.0.2", serverKey,
        "127.0.0.1:51820", "100.64.0.1", "0.0.0.0/0", "", preshared_key_hex = psk, exit_catalog_version = catalog)

    @Before fun reset() = GoBackend.reset()

    @After fun down() {
        tc.disconnect()
        GoBackend.reset()
    }

    @Test fun malformedPresharedKeyNeverReachesTheBackend() {
        // Too short, 63 and 65 characters, a non-hex letter, and a leading space that makes 64
        // characters, so length alone must not be enough.
        for (psk in listOf("ab", "0".repeat(63), "0".repeat(65), "g" + "0".repeat(63), " " + "0".repeat(63))) {
            val e = runCatching { tc.connect(peer(psk), priv) }.exceptionOrNull()
            assertTrue("$psk: $e", e is IllegalStateException)
            // lastConfig stays null only if GoBackend.setState was never called for this case.
            assertNull(psk, GoBackend.lastConfig)
        }
        assertFalse(tc.isUp())
    }

    @Test fun goodConfigReachesTheBackendWithThePsk() {
        val psk = "0123456789abcdef".repeat(3) + "0123456789ABCDEF"
        for ((cfgPsk, catalog) in listOf(psk to 0L, psk to 7L, "" to 7L)) {
            GoBackend.reset()
            tc.connect(peer(cfgPsk, catalog), priv)
            val p = GoBackend.lastConfig!!.peers.single()
            assertEquals(serverKey, p.publicKey.toBase64())
            assertEquals(cfgPsk.lowercase(), p.preSharedKey.map { it.toHex() }.orElse(""))
            assertTrue(tc.isUp())
            tc.disconnect()
        }
    }
}
