package com.cyrovio.schedule.compose

import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import com.cyrovio.schedule.compose.platform.RefreshRateController
import com.cyrovio.schedule.compose.ui.AhutTheme
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.AppThemeController
import com.cyrovio.schedule.compose.widget.AwWidgets
import com.cyrovio.schedule.core.live.LiveActivityScheduler
import com.cyrovio.schedule.core.reminder.ReminderScheduler

/**
 * 应用主 Activity，承载 Compose 界面。
 * Main activity hosting the Compose UI.
 */
class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()

    /** 监听显示设备变化，重新套用刷新率偏好。 */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // Only a changed display reapplies the preference; additions and removals are ignored.
        override fun onDisplayChanged(displayId: Int) { applyRefreshRate() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 内容延伸显示到系统栏后面。
        // Draw content behind the system bars.
        enableEdgeToEdge()
        // 只启动一次——在配置变更后重建时跳过（ViewModel 仍然存活）。
        // Start only once — skipped on recreation while the ViewModel survives.
        if (vm.phase == AppPhase.STARTING && !vm.busy) vm.start()
        // 重新下发提醒闹钟。
        // Re-arm reminder alarms.
        runCatching { ReminderScheduler.reschedule(this) }
        handleWidgetRoute(intent)
        applyRefreshRate()
        // 监听显示变化以热切换刷新率。
        // Watch display changes to switch refresh rate on hot-plug.
        runCatching {
            // Callbacks are posted to the main looper so applyRefreshRate touches the window on
            // the UI thread.
            getSystemService(DisplayManager::class.java)
                ?.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        }
        // 在 setContent 前把 AhutTokens 同步到正确模式；AUTO 时以系统深色设置兜底。
        // Pre-sync AhutTokens to the right mode before setContent; the system
        // night mode is the fallback for AUTO.
        val systemDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        AhutTokens.setDark(AppThemeController.resolveDark(AppThemeController.mode.value, systemDark))
        setContent {
            // Read again inside composition so a system dark-mode change recomposes the theme; the
            // earlier value only pre-syncs AhutTokens.
            val systemDark = isSystemInDarkTheme()
            val dsMode = AppThemeController.mode.value
            val dark = AppThemeController.resolveDark(dsMode, systemDark)
            val refreshRate = vm.refreshRateMode
            // Keyed on the mode, so the window setting is reapplied whenever vm.refreshRateMode
            // changes.
            LaunchedEffect(refreshRate) {
                runCatching { RefreshRateController.apply(this@MainActivity, refreshRate) }
            }
            AhutTheme(dark, vm.themePrimary) {
                AppRoot(vm)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so later reads see this intent instead of the one that launched the
        // activity.
        setIntent(intent)
        handleWidgetRoute(intent)
    }

    /** 解析并消费一次性小部件路由（冷热启动都会触发，值只处理一次）。 */
    private fun handleWidgetRoute(intent: Intent?) {
        // The extra is removed once read, so handling this same Intent again does not reopen the
        // route.
        val route = intent?.getStringExtra("ahut_widget_route") ?: return
        intent.removeExtra("ahut_widget_route")
        vm.requestOpenRoute(route)
        // 随即刷新全部小部件快照。
        runCatching { AwWidgets.refreshAll(this) }
    }

    override fun onResume() {
        super.onResume()
        // 回到前台时重新套用刷新率。
        // Re-apply the refresh rate on resume.
        applyRefreshRate()
        // Version push is polled once a minute while the app is in the foreground.
        vm.startPushPolling()
    }

    /** 退到后台时刷新全部小部件快照，并重新排定提醒与实时活动。 */
    override fun onStop() {
        super.onStop()
        vm.stopPushPolling()
        // Each call is wrapped separately so one failure does not skip the others.
        runCatching { AwWidgets.refreshAll(this) }
        runCatching { ReminderScheduler.reschedule(this) }
        runCatching { LiveActivityScheduler.reschedule(this) }
    }

    override fun onDestroy() {
        runCatching {
            // The listener captures this activity; unregistering before super.onDestroy stops
            // further display callbacks reaching it.
            getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(displayListener)
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 配置变化后重新套用刷新率。
        // Re-apply the refresh rate after a configuration change.
        applyRefreshRate()
    }

    /** 把当前的刷新率偏好套到窗口。最佳努力；失败不阻塞。
     *  Best-effort; failures never block. */
    private fun applyRefreshRate() {
        runCatching { RefreshRateController.apply(this, vm.refreshRateMode) }
    }
}
