/*
 * Holds two security settings in a private SharedPreferences file behind one process-wide
 * instance: a flag requiring the PQC v2 handshake and a catalog floor version that only rises.
 * Every write is committed synchronously.
 */
package com.peldetor.android.data

import android.content.Context
import android.content.SharedPreferences

/**
 * App-level security preferences, persisted in a private SharedPreferences file.
 */
class SecurityPrefs private constructor(private val prefs: SharedPreferences) {

    /**
     * Whether the PQC v2 handshake is required. Default false.
     */
    var requirePqcV2: Boolean
        get() = prefs.getBoolean(KEY_REQUIRE_PQC_V2, false)
        set(value) { prefs.edit().putBoolean(KEY_REQUIRE_PQC_V2, value).commit() }

    /** Signed-catalog floor version; 0 when never raised. */
    fun catalogFloor(): Long = prefs.getLong(KEY_CATALOG_FLOOR, 0L)

    /** The floor is never lowered (checked under the instance lock, so two
     *  concurrent raises converge on max). Written synchronously with `commit()`. */
    @Synchronized
    fun raiseCatalogFloor(version: Long) {
        // Example: with floor 5, raising to 3 writes nothing and raising to 7 stores 7.
        if (version > catalogFloor()) prefs.edit().putLong(KEY_CATALOG_FLOOR, version).commit()
    }

    companion object {
        private const val PREFS_NAME = "peldetor-security"
        private const val KEY_REQUIRE_PQC_V2 = "require_pqc_v2"
        private const val KEY_CATALOG_FLOOR = "exit_catalog_floor"

        @Volatile
        private var instance: SecurityPrefs? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the inner null
         * check stops two threads from both creating an instance.
         */
        fun get(context: Context): SecurityPrefs = instance ?: synchronized(this) {
            instance ?: SecurityPrefs(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ).also { instance = it }
        }
    }
}
