package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.cyrovio.schedule.core.live.LiveActivityScheduler
import kotlinx.coroutines.launch

/**
 * 课程灵动岛设置（live-activity）：开关、胶囊显示内容、当前状态、示例预览、Android 16 实时更新
 * 权限与提升状态，以及结束本节课的灵动岛。
 */
@Composable
fun LiveActivityScreen() {
    val context = LocalContext.current
    val prefs = remember { LiveActivityScheduler.prefs(context) }
    // Bumped by the refresh helpers and by every action, so the status lines below re-read.
    val revision = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Coming back from the system promotion settings re-reads the promotion state.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { refreshLiveActivityOnResume(context, revision) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LiveActivityObserverDisposable(lifecycleOwner, observer)
    }
    val rev = revision.value
    val enabled = remember(rev) { prefs.liveActivityEnabled }
    val mode = remember(rev) { LiveActivityScheduler.chipMode(context) }
    val summary = remember(rev) { LiveActivityScheduler.statusSummary(context) }
    val lastError = remember(rev) { LiveActivityScheduler.lastError(context) }
    val bump = { revision.value = revision.value + 1 }

    GlassScreen { backdrop ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AhutSectionTitle("课程灵动岛")
            AhutCard(backdrop) {
                AhutSettingsRow(title = "开启灵动岛", desc = "课前 30 分钟与上课中，在通知栏常驻当前课程", trailing = {
                    AhutToggle(checked = enabled, onCheckedChange = { on ->
                        prefs.liveActivityEnabled = on
                        LiveActivityWork.apply(context, on)
                        LiveActivityScheduler.reschedule(context, clearDismissed = on)
                        bump()
                    })
                })
                Spacer(Modifier.height(6.dp))
                AhutText("当前状态：$summary", color = PalTextHelper, fontSize = 12)
                if (!lastError.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    AhutText(lastError, color = PalDanger, fontSize = 12)
                }
            }

            AhutSectionTitle("胶囊显示")
            AhutCard(backdrop) {
                val modes = LiveActivityScheduler.ChipMode.entries
                AhutSegmented(modes.map { it.label }, modes.indexOf(mode), onSelect = { index ->
                    LiveActivityScheduler.setChipMode(context, modes[index])
                    // A notification already showing picks up the new chip text.
                    if (LiveActivityScheduler.hasActiveNotification(context)) LiveActivityScheduler.reschedule(context)
                    bump()
                })
                Spacer(Modifier.height(8.dp))
                val sample = remember(rev) { LiveActivityScheduler.buildDemoStatus(System.currentTimeMillis()) }
                AhutText("示例：${LiveActivityScheduler.chipTextFor(mode, sample)}", color = PalTextHelper, fontSize = 12)
            }

            AhutSectionTitle("预览与控制")
            AhutCard(backdrop) {
                AhutButton("发送一条预览", {
                    message = LiveActivityScheduler.postPreview(context).message
                    scope.launch { refreshLiveActivityAfterPreview(context, revision) }
                }, fullWidth = true)
                Spacer(Modifier.height(8.dp))
                AhutButton("结束本节课的灵动岛", {
                    LiveActivityScheduler.endLiveActivity(context, suppressCurrentCourse = true)
                    message = "已结束，本节课不再显示"
                    bump()
                }, variant = AhutButtonVariant.Outline, fullWidth = true)
                message?.let {
                    Spacer(Modifier.height(6.dp))
                    AhutText(it, color = PalTextHelper, fontSize = 12)
                }
            }

            AhutSectionTitle("实时更新（Android 16）")
            AhutCard(backdrop) {
                val canPromote = remember(rev) { LiveActivityScheduler.canPromote(context) }
                AhutText("实时更新权限：" + if (canPromote) "已允许" else "未允许或系统不支持", color = PalTextPrimary, fontSize = 13)
                AhutText(
                    "可提升：${yesNo(remember(rev) { LiveActivityScheduler.isPromotable(context) })} · " +
                        "已申请：${yesNo(remember(rev) { LiveActivityScheduler.isPromotionRequested(context) })} · " +
                        "已显示为胶囊：${yesNo(remember(rev) { LiveActivityScheduler.isPromoted(context) })}",
                    color = PalTextHelper, fontSize = 12,
                )
                Spacer(Modifier.height(8.dp))
                AhutButton("实时更新权限", { LiveActivityScheduler.openPromotionSettings(context) }, variant = AhutButtonVariant.Outline, fullWidth = true)
                Spacer(Modifier.height(8.dp))
                AhutButton("重新检测", { scope.launch { refreshLiveActivityOnRecheck(context, revision) } }, variant = AhutButtonVariant.Outline, fullWidth = true)
            }
            AhutCard(backdrop, content = ComposableSingletonsLiveActivityScreenKt.systemAdaptationCard)
            AhutText("开关由系统后台任务每 15 分钟兜底重排一次。", color = PalTextHelper, fontSize = 11, fontWeight = FontWeight.Normal, modifier = Modifier.padding(horizontal = 24.dp))
        }
    }
}

private fun yesNo(value: Boolean): String = if (value) "是" else "否"
