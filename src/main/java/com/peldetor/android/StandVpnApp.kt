/*
 * Extends the Android application object so that, at process start, a crash-report writer runs
 * ahead of whatever default uncaught-exception handler was installed before it, and a connectivity
 * callback logs changes to the underlying network. The crash path builds a text report, writes it
 * to a timestamped file in the app's private crashes directory, prunes old reports, then hands the
 * exception on. The network path keeps its callback in a field so teardown can unregister that
 * same instance.
 */
package com.peldetor.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Custom Application class for the StandVPN Android client.
 *
 * Two jobs:
 *
 *  1. Install a JVM-wide uncaught-exception handler that writes a clear,
 *     human-readable crash log file BEFORE delegating to the previous
 *     handler (which would terminate the process).
 *
 *  2. Observe network changes (wifi <-> cell <-> ethernet) and log them.
 */
class StandVpnApp : Application() {

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        installUncaughtExceptionHandler()
        registerNetworkObserver()
        Log.i(TAG, "StandVpnApp created; uncaught + network observers installed")
    }

    override fun onTerminate() {
        super.onTerminate()
        unregisterNetworkObserver()
    }

    // ── 1. Crash file handler ─────────────────────────────────────────────

    private fun installUncaughtExceptionHandler() {
        // Captured before replacing it so the new handler can chain to it; if there was none, the
        // report is still written and nothing else runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // Any failure while writing is caught and logged, so delegation to the previous
                // handler always happens.
                writeCrashFile(t, e)
            } catch (writeErr: Throwable) {
                Log.e(TAG, "failed to write crash file: ${writeErr.message}")
            }
            previous?.uncaughtException(t, e)
        }
    }

    private fun writeCrashFile(thread: Thread, t: Throwable) {
        val dir = File(filesDir, CRASH_DIR_NAME).apply { mkdirs() }
        // The name has one-second resolution, so two crashes in the same second share a name and
        // the later writeText replaces the earlier report.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(dir, "crash-$stamp.log")
        // The whole report is built in memory so the file is written with one writeText call.
        val sw = StringWriter()
        PrintWriter(sw).use { pw ->
            pw.println("StandVPN Android crash")
            pw.println("time: ${Date()}")
            pw.println("thread: ${thread.name} (id=${thread.id})")
            pw.println("android: ${Build.VERSION.SDK_INT} ${Build.MODEL} ${Build.MANUFACTURER}")
            pw.println("app: ${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            pw.println("---")
            t.printStackTrace(pw)
        }
        file.writeText(sw.toString())

        // Prune old crash files — keep at most CRASH_FILE_KEEP, newest first
        val files = dir.listFiles()?.sortedByDescending { it.lastModified() }
        // The new file counts toward the limit: with 12 files, drop keeps the 10 newest and
        // deletes the 2 oldest. If listFiles returns null, pruning is skipped.
        files?.drop(CRASH_FILE_KEEP)?.forEach { it.delete() }
    }

    // ── 2. Network observer ───────────────────────────────────────────────

    private fun registerNetworkObserver() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        // NOT_VPN restricts the callback to non-VPN networks, so only the physical transports are
        // reported.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "network onAvailable: $network")
            }

            override fun onLost(network: Network) {
                Log.i(TAG, "network onLost: $network")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                // List order sets priority: a network that reports both wifi and cellular logs
                // "wifi", and one with none of the three logs "other".
                val trans = listOf(
                    NetworkCapabilities.TRANSPORT_WIFI to "wifi",
                    NetworkCapabilities.TRANSPORT_CELLULAR to "cell",
                    NetworkCapabilities.TRANSPORT_ETHERNET to "eth",
                ).firstOrNull { caps.hasTransport(it.first) }?.second ?: "other"
                Log.i(TAG, "network changed: transport=$trans network=$network")
            }
        }
        try {
            cm.registerNetworkCallback(req, cb)
            // Assigned only after registration succeeds, so unregistration is never given a
            // callback that was not registered.
            networkCallback = cb
        } catch (e: Throwable) {
            Log.w(TAG, "registerNetworkCallback threw: ${e.message}")
        }
    }

    private fun unregisterNetworkObserver() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        networkCallback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (_: Throwable) {
                // ignore
            }
        }
        // Reached only when the service lookup succeeds; the field is cleared even if
        // unregistering threw.
        networkCallback = null
    }

    companion object {
        private const val TAG = "StandVpnApp"
        private const val CRASH_DIR_NAME = "crashes"
        /**
         * Used by the pruning step as the number of newest reports to keep.
         */
        private const val CRASH_FILE_KEEP = 10
    }
}
