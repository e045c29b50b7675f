/*
 * Checks two stored-state rules under Robolectric: the catalog floor in SecurityPrefs can only
 * rise, and TokenStore clears the last peer public key only while the stored value still equals
 * the one passed in.
 */
package com.peldetor.android.data

import androidx.test.core.app.ApplicationProvider
import com.peldetor.android.auth.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoredRulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun catalogFloorNeverLowers() {
        val prefs = SecurityPrefs.get(app)
        val base = prefs.catalogFloor() // the instance is process-wide
        // Values are offsets from base, because earlier tests may have raised the shared floor
        // already; raising to base+2 after base+5 leaves base+5, and base−1 after base+7 keeps
        // base+7.
        for ((raise, want) in listOf(5L to 5L, 2L to 5L, 5L to 5L, 7L to 7L, -1L to 7L)) {
            prefs.raiseCatalogFloor(base + raise)
            assertEquals("raise $raise", base + want, prefs.catalogFloor())
        }
    }

    @Test fun clearLastPeerKeepsANewerKey() {
        val store = TokenStore.create(app)
        store.saveLastPeerPubkey("old")
        store.saveLastPeerPubkey("new")
        // The stored key is now "new", so clearing with "old" must leave it; only the matching
        // call empties it, read back as "".
        store.clearLastPeerPubkeyIf("old")
        assertEquals("new", store.loadLastPeerPubkey())
        store.clearLastPeerPubkeyIf("new")
        assertEquals("", store.loadLastPeerPubkey())
    }
}
