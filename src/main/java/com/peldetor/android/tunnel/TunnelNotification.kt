/*
 * Posts and removes one ongoing notification under a fixed id and handles its Disconnect action.
 * show makes sure the channel exists and builds pending intents that either open MainActivity or
 * broadcast to DisconnectReceiver. It then posts the notification, and hide cancels the same id.
 * The receiver disconnects through TunnelController and then hides the notification itself.
 */
package com.peldetor.android.tunnel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.peldetor.android.MainActivity
import com.peldetor.android.R

/**
 * User-visible "connected" notification with an exit-location readout and a
 * Disconnect action.
 *
 *   - `TunnelController` hides it when the tunnel state goes `DOWN`.
 *   - The Disconnect action tears the tunnel down through a
 *     [BroadcastReceiver] without opening the UI, then hides the notification.
 *   - A missing notification permission is logged: `show()` swallows the
 *     SecurityException.
 */
object TunnelNotification {

    private const val CHANNEL_ID = "peldetor_tunnel"
    private const val NOTIF_ID = 1001
    const val ACTION_DISCONNECT = "com.peldetor.android.DISCONNECT"
    private const val TAG = "TunnelNotification"

    private fun ensureChannel(ctx: Context) {
        // Channels exist only from Android O onward; on older versions the channel id passed to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ch = NotificationChannel(
            CHANNEL_ID, "VPN status",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Shows while the VPN is connected, with a Disconnect action." }
        // This runs on every show, and creating a channel whose id already exists does not add a
        // second one.
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
    }

    /** Show/replace the connected notification with the exit [location]. */
    fun show(ctx: Context, location: String) {
        ensureChannel(ctx)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. FLAG_UPDATE_CURRENT
        // reuses a matching PendingIntent and replaces its extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java), flags
        )
        // Explicit intent to this app's own receiver.
        val disconnect = PendingIntent.getBroadcast(
            ctx, 1, Intent(ctx, DisconnectReceiver::class.java).setAction(ACTION_DISCONNECT), flags
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("PeldeTor connected")
            .setContentText(if (location.isBlank()) "Your traffic is protected" else "Connected · $location")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)               // can't be swiped away while connected
            .setShowWhen(false)
            .setContentIntent(open)
            .addAction(0, "Disconnect", disconnect)
            .build()
        try {
            // Reusing NOTIF_ID replaces any earlier notification instead of adding a second one.
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, n)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted — degrade gracefully, never crash.
            Log.w(TAG, "notify denied: ${e.message}")
        }
    }

    /** Clear the notification (tunnel dropped / user disconnected). */
    fun hide(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID)
    }

    /** Background disconnect from the notification's action. */
    class DisconnectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other action is ignored.
            if (intent.action != ACTION_DISCONNECT) return
            Log.i(TAG, "disconnect from notification")
            val ctx = context.applicationContext
            runCatching { TunnelController.get(ctx).disconnect() }
                .onFailure { Log.w(TAG, "disconnect failed: ${it.message}") }
            // This runs even when disconnect failed, so the notification is cleared either way. A
            // later DOWN callback that hides it again has nothing left to cancel.
            hide(ctx)
        }
    }
}
