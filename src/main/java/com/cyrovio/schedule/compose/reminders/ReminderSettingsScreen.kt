package com.cyrovio.schedule.compose.reminders

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.platform.PlatformDiagnosticsHost
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupBottomSpacer
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsNavRow
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsSliderRow
import com.cyrovio.schedule.compose.uikit.DsSwitchRow
import com.cyrovio.schedule.compose.uikit.dsGroupGap
import com.cyrovio.schedule.compose.widget.WidgetTopBar
import com.cyrovio.schedule.compose.widget2.NotificationPolicyScreen
import com.cyrovio.schedule.core.data.NotificationHistoryStore
import com.cyrovio.schedule.core.data.platform.NotificationContext
import com.cyrovio.schedule.core.reminder.CourseQuietHours
import com.cyrovio.schedule.core.reminder.ReminderScheduler
import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")

private fun stamp(millis: Long): String = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(STAMP)

/**
 * 课前提醒设置（reminder-settings）：开关、提前量、明日预告、上课静音，以及提醒规则、通知历史、
 * 灵动岛、通知策略与环境诊断的入口。[onOpen] 打开应用内路由。
 */
@Composable
fun ReminderSettingsScreen(onOpen: (String) -> Unit, onBack: () -> Unit) = ReminderRulesTheme {
    val context = LocalContext.current
    val prefs = remember { AppPreferences(context) }
    var revision by remember { mutableIntStateOf(0) }
    var sub by remember { mutableStateOf<String?>(null) }
    val changed: () -> Unit = {
        ReminderScheduler.reschedule(context)
        revision++
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { changed() }

    when (sub) {
        "policy" -> {
            BackHandler { sub = null }
            var policy by remember { mutableStateOf(ReminderScheduler.policy(context)) }
            val history = remember { NotificationHistoryStore(prefs).records() }
            NotificationPolicyScreen(
                policy = policy,
                context = NotificationContext(Instant.now(), history.map { ReminderScheduler.historyEntry(it) }),
                onPolicyChange = { policy = it },
                onSave = { ReminderScheduler.savePolicy(context, it); sub = null },
                onBack = { sub = null },
            )
            return@ReminderRulesTheme
        }
        "diagnostics", "capabilities" -> {
            PlatformDiagnosticsHost(start = sub!!, onBack = { sub = null })
            return@ReminderRulesTheme
        }
    }

    val enabled = remember(revision) { ReminderScheduler.isEnabled(context) }
    val ahead = remember(revision) { ReminderScheduler.aheadMinutes(context) }
    val next = remember(revision) { ReminderScheduler.pending(context) }
    val canPost = remember(revision) { ReminderScheduler.canPostNotifications(context) }
    val quietWindow = remember(revision) { CourseQuietHours.currentWindow(CourseQuietHours.computeFromPrefs(context)) }

    Box(Modifier.fillMaxSize().background(DsColor.bgPage)) {
        Column(Modifier.fillMaxSize()) {
            WidgetTopBar(
                title = "课前提醒",
                subtitle = if (!enabled) "未开启" else next?.let { "下一条：${stamp(it.triggerAtMillis)} ${it.title}" } ?: "近 7 天没有要提醒的课",
                onBack = onBack,
            )
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = DsInset.bottomFloatingPadding(24.dp)),
                verticalArrangement = Arrangement.spacedBy(dsGroupGap),
            ) {
                item(key = "main") {
                    DsGroupCard {
                        DsSwitchRow(
                            title = "开启课前提醒",
                            desc = "上课前按提前量弹出通知，并记入通知历史",
                            checked = enabled,
                            onCheckedChange = { on ->
                                prefs.putBoolean(ReminderScheduler.KEY_ENABLED, on)
                                if (on && !canPost && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                }
                                changed()
                            },
                        )
                        if (enabled && !canPost) {
                            DsDivider()
                            DsNavRow(title = "通知权限未开启", desc = "没有权限时提醒不会弹出，点此授权", onClick = {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                else sub = "diagnostics"
                            })
                        }
                        DsDivider()
                        DsSliderRow(
                            title = "提前提醒",
                            value = ahead.toFloat(),
                            onValueChange = { prefs.putInt(ReminderScheduler.KEY_AHEAD_MINUTES, it.toInt()); changed() },
                            valueRange = 0f..60f,
                            desc = "上课前多少分钟提醒",
                            steps = listOf(0f, 5f, 10f, 15f, 20f, 30f, 45f, 60f),
                            unit = " 分钟",
                        )
                        DsDivider()
                        DsSwitchRow(
                            title = "每晚预告明天的课",
                            desc = "21:00 汇总第二天的课程",
                            checked = remember(revision) { prefs.getBoolean(ReminderScheduler.KEY_SHOW_TOMORROW, false) },
                            onCheckedChange = { prefs.putBoolean(ReminderScheduler.KEY_SHOW_TOMORROW, it); changed() },
                        )
                        DsGroupBottomSpacer()
                    }
                }
                item(key = "quiet") {
                    DsSectionHeader("上课静音", badgeText = quietWindow?.let { "静音中" })
                    DsGroupCard {
                        DsSwitchRow(
                            title = "上课期间不弹提醒",
                            desc = quietWindow?.let { "现在处于上课静音时段，至 ${stamp(it.end)}" } ?: "课前与课后的这段时间里收到的提醒不发出",
                            checked = remember(revision) { prefs.quietEnabled },
                            onCheckedChange = { prefs.quietEnabled = it; changed() },
                        )
                        DsDivider()
                        DsSliderRow(
                            title = "课前提前静音",
                            value = remember(revision) { prefs.quietAdvanceMinutes.toFloat() },
                            onValueChange = { prefs.quietAdvanceMinutes = it.toInt(); changed() },
                            valueRange = 0f..30f,
                            steps = listOf(0f, 5f, 10f, 15f, 20f, 30f),
                            unit = " 分钟",
                        )
                        DsDivider()
                        DsSliderRow(
                            title = "下课延后恢复",
                            value = remember(revision) { prefs.quietDelayMinutes.toFloat() },
                            onValueChange = { prefs.quietDelayMinutes = it.toInt(); changed() },
                            valueRange = 0f..30f,
                            steps = listOf(0f, 5f, 10f, 15f, 20f, 30f),
                            unit = " 分钟",
                        )
                        DsGroupBottomSpacer()
                    }
                }
                item(key = "more") {
                    DsSectionHeader("更多")
                    DsGroupCard {
                        DsNavRow(title = "提醒规则", desc = "免打扰时段、各类提醒的提前量与重复", onClick = { onOpen("reminder-rules") })
                        DsDivider()
                        DsNavRow(title = "通知历史", desc = "发出过的提醒", onClick = { onOpen("notification-history") })
                        DsDivider()
                        DsNavRow(title = "课程灵动岛", desc = "上课前后常驻的实时通知", onClick = { onOpen("live-activity") })
                        DsDivider()
                        DsNavRow(title = "通知策略", desc = "优先级、合并、冷却与每小时上限", onClick = { sub = "policy" })
                        DsDivider()
                        DsNavRow(title = "环境诊断", desc = "权限与系统限制会不会挡住提醒", onClick = { sub = "diagnostics" })
                        DsDivider()
                        DsNavRow(title = "平台能力", desc = "小组件、通知、闹钟等能力是否可用", onClick = { sub = "capabilities" })
                        DsGroupBottomSpacer()
                    }
                }
            }
        }
    }
}

/** reminder-settings 路由。 */
@Composable
fun ReminderSettingsRoute(vm: AppViewModel, onBack: () -> Unit) = ReminderSettingsScreen(onOpen = vm::navigate, onBack = onBack)
