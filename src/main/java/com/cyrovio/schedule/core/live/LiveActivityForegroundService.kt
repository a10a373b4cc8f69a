package com.cyrovio.schedule.core.live

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * 灵动岛前台服务：START_ISLAND 时以当前课程状态（预览时用示例状态）发出常驻通知并进入前台，
 * 随后探测系统是否把它提升为 promoted ongoing；没有可显示的课程时立即停止。
 */
class LiveActivityForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val now = System.currentTimeMillis()
        val preview = intent?.getBooleanExtra("is_preview", false) == true
        val status = if (preview) LiveActivityScheduler.buildDemoStatus(now)
        else LiveActivityScheduler.currentStatus(this, now)
        if (status == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        LiveActivityScheduler.ensureChannel(this)
        val timeout = if (preview) intent?.getLongExtra("preview_duration_ms", 180_000L) else null
        val notification = LiveActivityScheduler.buildIslandNotification(this, status, timeout)
        runCatching { startForeground(LiveActivityScheduler.NOTIFICATION_ID, notification) }
            .onFailure { stopSelf(startId); return START_NOT_STICKY }
        LiveActivityScheduler.schedulePromotionProbe(this)
        return START_NOT_STICKY
    }
}
