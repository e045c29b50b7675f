/*
 * Keeps the control-plane session's access and refresh tokens, and the public key of the last
 * provisioned peer (the reap breadcrumb), in a private SharedPreferences file. A rotated pair is
 * written with commit() so the caller learns whether it reached disk.
 */
package com.peldetor.android.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted session tokens and last-peer breadcrumb, in a private SharedPreferences file.
 */
class TokenStore private constructor(private val prefs: SharedPreferences) {

    /** The stored (access, refresh) pair; each is "" when absent. */
    fun load(): Pair<String, String> =
        prefs.getString(KEY_ACCESS, null).orEmpty() to prefs.getString(KEY_REFRESH, null).orEmpty()

    fun save(access: String, refresh: String) {
        prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).apply()
    }

    /** Synchronous durable write of the pair; true only when `commit()` reports it written. */
    fun commit(access: String, refresh: String): Boolean =
        prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).commit()

    /** Drops the stored token pair; the breadcrumb is kept. */
    fun clear() {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    /** The last provisioned peer's public key; "" when none is recorded. */
    fun loadLastPeerPubkey(): String = prefs.getString(KEY_LAST_PEER_PUBKEY, null).orEmpty()

    @Synchronized
    fun saveLastPeerPubkey(pubkey: String) {
        prefs.edit().putString(KEY_LAST_PEER_PUBKEY, pubkey).apply()
    }

    /** Removes the breadcrumb only while it still equals [pubkey]. The check and the removal run
     *  under the instance lock, which saveLastPeerPubkey also takes, so a newer key survives. */
    @Synchronized
    fun clearLastPeerPubkeyIf(pubkey: String) {
        if (loadLastPeerPubkey() == pubkey) prefs.edit().remove(KEY_LAST_PEER_PUBKEY).apply()
    }

    companion object {
        private const val PREFS_NAME = "peldetor-auth"
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_LAST_PEER_PUBKEY = "last_peer_pubkey"

        fun create(context: Context): TokenStore = TokenStore(
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        )
    }
}
