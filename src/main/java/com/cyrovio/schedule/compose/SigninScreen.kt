/*
 * Builds the attendance hub screen, with a dorm sign-in status card, a card for the xxt account
 * and points, and shortcut chips. SigninScreen reads the student id and xxt account from prefs. It
 * fetches a quota JSON object keyed on that id and the view model's data revision, and filters
 * stored sign logs down to today's date. SignStatusCard turns those results into the status line,
 * the quota fields and a loading or failure hint. Taps on cards and chips go to route strings
 * through model.navigate.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.ScheduleRepository
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SigninScreen(model: AppViewModel) {
    val scope = rememberCoroutineScope()
    val user = model.core.prefs.user
    // An empty id stands for no user; it selects the unbound status text and skips the quota
    // fetch.
    val sid = user?.studentId ?: ""
    val xxt = model.core.prefs.xxtCurrentAccount
    // Remembered once, so the date stays fixed while the screen stays composed. Logs only match if
    // they store their date in this same yyyy-MM-dd form.
    val todayStr = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
    var quota by remember { mutableStateOf<JSONObject?>(null) }
    // Starts true only when an id exists, so the first frame shows the loading hint rather than
    // the failure hint.
    var quotaLoading by remember { mutableStateOf(sid.isNotEmpty()) }
    // Restarts whenever the id or dataRevision changes, which cancels any fetch still running.
    LaunchedEffect(sid, model.dataRevision) {
        quotaLoading = true
        // A null result leaves quota null, and the failure hint shows once loading ends.
        quota = if (sid.isEmpty()) null
            else model.core.appApi.getProxyQuota(sid)
        quotaLoading = false
    }
    LaunchedEffect(Unit) { model.refreshPointsSummary() }
    // Recomputed only when dataRevision changes, so newly written logs appear after a revision
    // bump.
    val todayLogs = remember(model.dataRevision) {
        model.repo.signLogs().filter { it.date == todayStr }
    }
    // A success outranks failures, so a failed attempt followed by a successful one still reports
    // success.
    val todaySuccess = todayLogs.firstOrNull { it.success }
    val todayFailed = todayLogs.any { !it.success }
    // Branch order sets priority: unbound first, then success, then failure, then not yet signed.
    val signStatusText = when {
        sid.isEmpty() -> "未绑定学号（请先登录设备账号）"
        // take(5) trims a time such as "21:05:33" to "21:05".
        todaySuccess != null -> "今日已签到（${todaySuccess.time.take(5)} · ${todaySuccess.location}）"
        todayFailed -> "今日签到失败（可在晚寝签到页重试）"
        else -> "今日尚未签到"
    }
    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
            ) {
                AhutSectionTitle("考勤签到")
                AhutText(
                    "这里聚合了「晚寝签到」与「学通签到」两个入口，可查看各自状态后进入对应页面。",
                    color = palTextHelper,
                    sp = 12,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                )
                AhutCard(
                    backdrop = backdrop,
                    modifier = Modifier.clickable { model.navigate("dorm-sign") },
                ) {
                    SignStatusCard(signStatusText, todaySuccess, quota, quotaLoading)
                }
                AhutCard(
                    backdrop = backdrop,
                    modifier = Modifier.clickable { model.navigate("xxt-activities") },
                ) {
                    AhutText("学通签到", color = palTextPrimary, sp = 15, weight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // An empty account string is treated as logged out and shown in orange.
                    AhutText(
                        if (xxt.isEmpty()) "未登录学习通" else "已登录：$xxt",
                        color = if (xxt.isEmpty()) palOrange else palGreen,
                        sp = 12,
                        weight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Shows 0 until the points summary has loaded.
                    AhutText("可用积分：${model.pointsSummary?.balance ?: 0}（按积分使用）", color = palTextHelper, sp = 12)
                    AhutText("点击进入待签到活动列表", color = palTextHelper, sp = 11)
                }
                AhutSectionTitle("相关入口")
                AhutCard(backdrop = backdrop) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ActionChip("每日签到 / 积分", onClick = { model.navigate("checkin") })
                        ActionChip("晚寝邮箱提醒", onClick = { model.navigate("dorm-sign-email") })
                    }
                }
            }
        }
    }
}

@Composable
private fun SignStatusCard(
    text: String,
    todayLog: ScheduleRepository.SignLog?,
    quotaJson: JSONObject?,
    quotaLoading: Boolean,
) {
    AhutText("晚寝签到", color = palTextHelper, sp = 12, weight = FontWeight.Medium)
    Spacer(Modifier.height(4.dp))
    AhutText(
        text,
        color = if (todayLog != null) palGreen else palTextPrimary,
        sp = 15,
        weight = FontWeight.Bold,
    )
    // While a refresh runs, the previous quota stays on screen next to the loading hint.
    quotaJson?.let { obj ->
        Spacer(Modifier.height(8.dp))
        // The plan name falls back to the type field, then to an empty string.
        AhutText("托管套餐：${obj.optString("planName", obj.optString("type", ""))}", color = palTextPrimary, sp = 13)
        AhutText("已用 ${obj.optInt("usedThisMonth", 0)} / 配额 ${obj.optInt("quota", 0)}", color = palTextHelper, sp = 12)
        AhutText("剩余 ${obj.optInt("remaining", 0)} 次（${obj.optString("month", "")}）", color = palTextHelper, sp = 12)
    }
    if (quotaLoading) AhutText("正在刷新套餐状态…", color = palTextHelper, sp = 11)
    // Appears only once loading has finished with no quota object.
    if (quotaJson == null && !quotaLoading) AhutText("暂时无法获取套餐额度（接口异常或离线）", color = palTextHelper, sp = 11)
}
