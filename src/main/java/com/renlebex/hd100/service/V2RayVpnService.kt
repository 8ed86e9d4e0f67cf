package com.renlebex.hd100.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build

import com.renlebex.hd100.R
import com.renlebex.hd100.util.AngConfigManager

import standin.tunnel.TunnelCore

/**
 * The app's VPN service: runs the tunnel core with AngConfigManager's run config, posts the
 * ongoing notification, and broadcasts its state to MainActivity ([ACTION_ACTIVITY], int extra
 * "key"): 11/12 running/stopped (answer to [queryState]), 31/32 start succeeded/failed, 41 stopped.
 */
class V2RayVpnService : VpnService() {
    companion object {
        const val ACTION_ACTIVITY = "com.renlebex.hd100.action.activity"
        const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "tunnel"
        private const val EXTRA_QUERY = "query"

        /** Starts the tunnel with the selected config (restarts it if running): answers 31 or 32. */
        fun start(context: Context) {
            context.startService(Intent(context, V2RayVpnService::class.java))
        }

        /** Stops the tunnel: answers 41. */
        fun stop(context: Context) {
            context.stopService(Intent(context, V2RayVpnService::class.java))
        }

        /** Asks whether the tunnel runs: answers 11 or 12. */
        fun queryState(context: Context) {
            context.startService(Intent(context, V2RayVpnService::class.java).putExtra(EXTRA_QUERY, true))
        }

        /** The ongoing notification with the text [msg]; its icon is the main screen's connected/not connected one. */
        fun buildNotification(context: Context, msg: String, connected: Boolean): Notification {
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "加速服务", NotificationManager.IMPORTANCE_LOW))
                Notification.Builder(context, CHANNEL_ID)
            } else {
                Notification.Builder(context)
            }
            return builder.setSmallIcon(if (connected) R.drawable.scramble_del else R.drawable.scramble)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setOngoing(true)
                .build()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra(EXTRA_QUERY, false) == true) {
            sendState(if (TunnelCore.isRunning) 11 else 12)
            if (!TunnelCore.isRunning) {
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }
        val config = AngConfigManager.getV2rayConfig()
        if (config != null && TunnelCore.start(config)) {
            startForeground(NOTIFICATION_ID, buildNotification(this, AngConfigManager.currConfigName(), true))
            sendState(31)
        } else {
            sendState(32)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stopSelf()
    }

    override fun onDestroy() {
        if (TunnelCore.isRunning) {
            TunnelCore.stop()
            sendState(41)
        }
        super.onDestroy()
    }

    private fun sendState(key: Int) {
        sendBroadcast(Intent(ACTION_ACTIVITY).setPackage(packageName).putExtra("key", key))
    }
}
