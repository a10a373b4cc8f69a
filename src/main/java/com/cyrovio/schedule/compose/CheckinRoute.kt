package com.cyrovio.schedule.compose

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.PointsApi
import kotlinx.coroutines.launch

/**
 * The check-in route: daily check-in, the points summary and log, the invite code and binding a
 * friend's code, and email binding with a mailed code. Every change reloads from the server.
 */
@Composable
fun CheckinScreen(vm: AppViewModel) {
    val points = vm.core.pointsApi
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val studentId = vm.core.prefs.user?.studentId
    val summary = remember { mutableStateOf<PointsApi.Summary?>(null) }
    val logs = remember { mutableStateOf<List<PointsApi.PointsLog>>(emptyList()) }
    val inviteCode = remember { mutableStateOf("") }
    val inviteInput = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    fun reload() {
        scope.launch {
            val s = points.summary()
            summary.value = s.takeIf { it.ok } ?: summary.value
            vm.applyPointsSummary(s.takeIf { it.ok })
            if (!s.ok) message.value = s.message.ifEmpty { "积分信息加载失败" }
            logs.value = points.logs(30).takeIf { it.ok }?.logs ?: logs.value
            inviteCode.value = fetchInviteCode(points)?.takeIf { it.isNotEmpty() } ?: s.inviteCode.orEmpty()
        }
    }
    fun act(block: suspend () -> String) {
        busy.value = true
        scope.launch {
            message.value = block()
            busy.value = false
            reload()
        }
    }
    LaunchedEffect(Unit) { reload() }

    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            AhutSectionTitle("每日签到")
            val s = summary.value
            AhutCard(backdrop) {
                AhutText("当前积分", palTextHelper, 11)
                AhutText(if (s?.unlimited == true) "无限金币" else "${s?.balance ?: 0}", palAccent, 30, FontWeight.ExtraBold)
                AhutText("连续签到 ${s?.streakDays ?: 0} 天 · ${if (s?.checkedInToday == true) "今日已签到" else "今日未签到"}", palTextHelper, 12)
                Spacer(Modifier.height(12.dp))
                AhutButton(
                    if (s?.checkedInToday == true) "今天已签到" else if (busy.value) "签到中…" else "立即签到",
                    {
                        act {
                            val r = points.checkin()
                            if (r.ok) "签到成功，+${r.gained} 积分${if (r.streakDays > 0) "（连续 ${r.streakDays} 天）" else ""}"
                            else r.message.ifEmpty { "签到失败" }
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value && s?.checkedInToday != true,
                )
                if (message.value.isNotEmpty()) AhutText(message.value, palAccent, 12, FontWeight.Bold)
            }

            AhutSectionTitle("邀请")
            AhutCard(backdrop) {
                AhutText("我的邀请码：${inviteCode.value.ifEmpty { "加载中…" }}", palTextPrimary, 13, FontWeight.Bold)
                AhutText("已邀请 ${s?.invited ?: 0} 人", palTextHelper, 12)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AhutButton("复制邀请码", { copyInviteCode(context, inviteCode) }, Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = inviteCode.value.isNotEmpty(), small = true)
                    AhutButton("分享邀请码", { shareInviteCode(context, inviteCode) }, Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = inviteCode.value.isNotEmpty(), small = true)
                }
                Spacer(Modifier.height(8.dp))
                AhutTextField(inviteInput.value, { inviteInput.value = it.trim() }, "邀请码", Modifier.fillMaxWidth(), label = "填写好友的邀请码")
                AhutButton("绑定邀请码", {
                    if (inviteInput.value.isBlank()) { message.value = "请输入邀请码"; return@AhutButton }
                    act {
                        val r = points.bindInvite(inviteInput.value)
                        if (r.ok) inviteInput.value = ""
                        r.message.ifEmpty { if (r.ok) "绑定成功" else "绑定失败" }
                    }
                }, variant = AhutButtonVariant.Secondary, enabled = !busy.value)
            }

            AhutSectionTitle("邮箱绑定")
            AhutCard(backdrop) {
                AhutText(if (s?.emailBound == true) "已绑定：${s.email.orEmpty()}" else "未绑定邮箱", if (s?.emailBound == true) palGreen else palTextHelper, 13, FontWeight.Bold)
                AhutTextField(email.value, { email.value = it }, "请输入邮箱", Modifier.fillMaxWidth(), label = "邮箱")
                AhutTextField(code.value, { code.value = it.filter(Char::isDigit).take(6) }, "6 位验证码", Modifier.fillMaxWidth(), label = "验证码")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AhutButton("发送验证码", {
                        if (!email.value.trim().contains("@")) { message.value = "邮箱格式不正确"; return@AhutButton }
                        act { points.sendEmailCode(email.value.trim(), studentId).message.ifEmpty { "验证码已发送" } }
                    }, Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = !busy.value, small = true)
                    AhutButton(if (s?.emailBound == true) "换绑" else "绑定", {
                        if (code.value.length != 6) { message.value = "请输入邮箱收到的 6 位验证码"; return@AhutButton }
                        act {
                            val r = vm.bindEmailSafe(email.value.trim(), studentId, code.value)
                            if (r.ok) code.value = ""
                            r.message.ifEmpty { if (r.ok) "绑定成功" else "绑定失败" } + if (r.ok && r.gained > 0) "（+${r.gained} 积分）" else ""
                        }
                    }, Modifier.weight(1f), enabled = !busy.value, small = true)
                    if (s?.emailBound == true) AhutButton("解绑", {
                        act { vm.unbindEmailSafe(studentId).message.ifEmpty { "已解绑" } }
                    }, Modifier.weight(1f), AhutButtonVariant.Danger, enabled = !busy.value, small = true)
                }
            }

            AhutSectionTitle("积分记录")
            AhutCard(backdrop) {
                if (logs.value.isEmpty()) AhutText("暂无记录", palTextHelper, 12)
                logs.value.forEach { l ->
                    Row(Modifier.fillMaxWidth()) {
                        AhutText(l.detail.ifEmpty { l.type }, palTextPrimary, 13, modifier = Modifier.weight(1f))
                        AhutText((if (l.amount > 0) "+" else "") + l.amount, if (l.amount >= 0) palGreen else palDanger, 13, FontWeight.Bold)
                    }
                    AhutText(l.createdAt.replace('T', ' '), palTextHelper, 11)
                }
            }
        }
    }
}

private fun copyInviteCode(context: Context, bindingCode: MutableState<String>) {
    // An empty code makes copying a no-op, with no toast.
    if (inviteCode(bindingCode).isEmpty()) return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("invite", inviteCode(bindingCode)))
    Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show()
}

private fun shareInviteCode(context: Context, bindingCode: MutableState<String>) {
    if (inviteCode(bindingCode).isEmpty()) return
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "我的邀请码：${inviteCode(bindingCode)}")
    }
    // The chooser lets the user pick the target app for the plain-text message.
    context.startActivity(Intent.createChooser(intent, "分享邀请码"))
}

private fun inviteCode(state: MutableState<String>): String = state.value
