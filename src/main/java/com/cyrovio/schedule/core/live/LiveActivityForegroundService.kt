package com.cyrovio.schedule.core.live

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

/**
 * 承载灵动岛常驻通知的前台服务（START_ISLAND）。
 *
 * 真实课程按 [LiveActivityScheduler.currentStatus] 展示，每分钟刷新一次倒计时；示例预览展示
 * [LiveActivityScheduler.buildDemoStatus]，到 `preview_duration_ms` 后自行结束。下课或预览结束时
 * 停止服务并按课表排下一次唤醒。
 */
class LiveActivityForegroundService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var demo: LiveActivityScheduler.Status? = null
    private var previewEndMillis = 0L

    private val tick = object : Runnable {
        override fun run() {
            refresh()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val now = System.currentTimeMillis()
        val preview = intent?.getBooleanExtra("is_preview", false) == true
        val status = if (preview) {
            previewEndMillis = now + intent!!.getLongExtra("preview_duration_ms", PREVIEW_MS)
            LiveActivityScheduler.buildDemoStatus(now).also { demo = it }
        } else {
            demo = null
            LiveActivityScheduler.currentStatus(this, now)
        }
        if (status == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = LiveActivityScheduler.buildIslandNotification(this, status, if (preview) previewEndMillis - now else null)
        ServiceCompat.startForeground(
            this, LiveActivityScheduler.NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
        )
        LiveActivityScheduler.schedulePromotionProbe(this)
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
        return START_NOT_STICKY
    }

    /** 每分钟重算一次：状态消失（下课 / 预览到时）即停止并排下一次唤醒。 */
    private fun refresh() {
        val now = System.currentTimeMillis()
        val current = demo
        val status = if (current != null) {
            if (now >= previewEndMillis) null else LiveActivityScheduler.refreshDemoStatus(current, now)
        } else {
            LiveActivityScheduler.currentStatus(this, now)?.takeUnless { LiveActivityScheduler.isCourseDismissed(this, it.courseKey) }
        }
        if (status == null) {
            stopSelf()
            LiveActivityScheduler.armNextAfterStop(this)
            return
        }
        val timeout = if (current != null) previewEndMillis - now else null
        runCatching {
            NotificationManagerCompat.from(this)
                .notify(LiveActivityScheduler.NOTIFICATION_ID, LiveActivityScheduler.buildIslandNotification(this, status, timeout))
        }
        handler.postDelayed(tick, TICK_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private companion object {
        const val TICK_MS = 60_000L
        const val PREVIEW_MS = 180_000L
    }
}
