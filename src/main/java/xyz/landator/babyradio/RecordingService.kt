/*
 * Keeps recording alive in the background through a microphone-type foreground service with an
 * ongoing, low-importance notification. Callers use the companion's start and stop. A volatile
 * flag, set after startForeground and cleared in onDestroy, makes repeat starts do nothing. It
 * also lets stop choose between stopping the service and cancelling a stale notification.
 */
package xyz.landator.babyradio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * 录音期间的后台保活（type=microphone 前台服务）+ 常驻通知。
 * 调用 stop 可撤掉前台状态与通知。
 */
class RecordingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeat start commands return early, so the channel and notification are set up only once
        // per running instance.
        if (isRunning) return START_STICKY
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "录音保活", NotificationManager.IMPORTANCE_LOW).apply {
            description = "录音期间保持运行，防止录音被打断"
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
        // PendingIntents must be marked mutable or immutable from Android 12 on, so FLAG_IMMUTABLE
        // is set here.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, RecordActivity::class.java).apply {
                // Brings an existing RecordActivity on top back to the front instead of stacking a
                // new one.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }, piFlags)
        val note: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle("宝宝电台")
            .setContentText("正在录音 · 切到后台也能继续录")
            .setOngoing(true)
            .setContentIntent(pi)
            .setOnlyAlertOnce(true)
            .build()
        // The overload that takes a service type only exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF_ID, note)
        }
        // This is set only after startForeground returns, so if that call throws, the flag stays
        // false.
        isRunning = true
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        // Removes the notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "recording_keepalive"
        private const val NOTIF_ID = 20260921

        @Volatile private var isRunning = false

        fun isRunning(): Boolean = isRunning

        fun start(ctx: Context) {
            if (isRunning) return
            ctx.startService(Intent(ctx, RecordingService::class.java))
        }

        fun stop(ctx: Context) {
            // 服务未运行时只清掉可能残留的通知
            if (isRunning) ctx.stopService(Intent(ctx, RecordingService::class.java))
            else (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIF_ID)
        }
    }
}
