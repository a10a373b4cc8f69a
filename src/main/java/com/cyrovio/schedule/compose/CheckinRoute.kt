package com.cyrovio.schedule.compose

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.cyrovio.schedule.core.data.PointsCacheCodec
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The check-in route: daily check-in, the points summary and log, the invite code and binding a
 * friend's code, and email binding with a mailed code, built from the check-in card
 * (checkinCardContent), the email card (EmailBindingContent) and reload/bindInviteAndReload.
 */
@Composable
fun CheckinScreen(vm: AppViewModel) {
    val points = vm.core.pointsApi
    val prefs = vm.core.prefs
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val cache = remember { TimedCache(prefs) }
    val loading = remember { mutableStateOf(true) }
    val summary = remember { mutableStateOf<PointsApi.Summary?>(null) }
    val updatedAt = remember { mutableStateOf(0L) }
    val message = remember { mutableStateOf("") }
    val logsLoading = remember { mutableStateOf(false) }
    val logs = remember { mutableStateOf<List<PointsApi.PointsLog>>(emptyList()) }
    val inviteCode = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val inviteInput = remember { mutableStateOf("") }
    val bindingInvite = remember { mutableStateOf(false) }
    val emailInput = remember { mutableStateOf("") }
    val codeInput = remember { mutableStateOf("") }
    val sentEmail = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val binding = remember { mutableStateOf(false) }
    val unbinding = remember { mutableStateOf(false) }
    val resendCooldown = remember { mutableStateOf(0) }
    val emailMessage = remember { mutableStateOf("") }
    val emailMessageDanger = remember { mutableStateOf(false) }

    fun refresh(force: Boolean = false) =
        reload(scope, loading, cache, vm, points, summary, updatedAt, message, logsLoading, logs, inviteCode, force)
    LaunchedEffect(Unit) { refresh() }
    LaunchedEffect(resendCooldown.value) {
        if (resendCooldown.value > 0) { delay(1000L); resendCooldown.value -= 1 }
    }

    PointsPage { backdrop ->
        AhutSectionTitle("每日签到")
        AhutCard(backdrop) {
            checkinCardContent(cache, scope, points, vm, loading, summary, updatedAt, message, logsLoading, logs, inviteCode, submitting)
        }

        AhutSectionTitle("邀请")
        AhutCard(backdrop) {
            AhutText("我的邀请码：${inviteCode.value.ifEmpty { "加载中…" }}", palTextPrimary, 13, FontWeight.Bold)
            AhutText("已邀请 ${summary.value?.invited ?: 0} 人", palTextHelper, 12)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AhutButton("复制邀请码", { copyInviteCode(context, inviteCode) }, Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = inviteCode.value.isNotEmpty(), small = true)
                AhutButton("分享邀请码", { shareInviteCode(context, inviteCode) }, Modifier.weight(1f), AhutButtonVariant.Secondary, enabled = inviteCode.value.isNotEmpty(), small = true)
            }
            Spacer(Modifier.height(8.dp))
            AhutTextField(inviteInput.value, { inviteInput.value = it }, "邀请码", Modifier.fillMaxWidth(), label = "填写好友的邀请码")
            AhutButton(if (bindingInvite.value) "绑定中…" else "绑定邀请码", {
                if (inviteInput.value.isBlank()) { message.value = "请输入邀请码"; return@AhutButton }
                bindingInvite.value = true
                scope.launch {
                    bindInviteAndReload(points, inviteInput, message, bindingInvite, cache, scope, loading, vm, summary, updatedAt, logsLoading, logs, inviteCode)
                }
            }, variant = AhutButtonVariant.Secondary, enabled = !bindingInvite.value)
        }

        AhutSectionTitle("邮箱绑定")
        AhutCard(backdrop) {
            EmailBindingContent(
                prefs, vm, points, cache, vm.core.deviceInfo.appVersionName, loading.value, summary.value,
                emailInput.value, { emailInput.value = it }, codeInput.value, { codeInput.value = it },
                sentEmail.value, { sentEmail.value = it }, sending.value, binding.value, unbinding.value, resendCooldown.value,
                scope, emailMessage.value, emailMessageDanger.value, summary,
                { loading.value = it }, { refresh(force = true) }, { emailMessage.value = it }, updatedAt, message,
                { sending.value = it }, { emailMessageDanger.value = it }, { binding.value = it }, { unbinding.value = it },
                { resendCooldown.value = it },
            )
        }

        AhutSectionTitle("积分记录")
        AhutCard(backdrop) {
            if (logs.value.isEmpty()) AhutText(if (logsLoading.value) "加载中…" else "暂无记录", palTextHelper, 12)
            logs.value.forEach { l ->
                Row(Modifier.fillMaxWidth()) {
                    AhutText(l.detail.ifEmpty { pointsTypeLabel(l.type) }, palTextPrimary, 13, modifier = Modifier.weight(1f))
                    AhutText((if (l.amount > 0) "+" else "") + l.amount, if (l.amount >= 0) palGreen else palDanger, 13, FontWeight.Bold)
                }
                AhutText(pointsTypeLabel(l.type) + " · " + l.createdAt.replace('T', ' '), palTextHelper, 11)
            }
        }
    }
}

// The email card's actions (EmailBindingContent.kt): send a code, bind or change the address with it, unbind.
// After a change the summary is fetched again and handed to onSummaryChanged.

internal fun sendCheckinCode(
    scope: CoroutineScope,
    emailInput: String,
    sendingChanged: (Boolean) -> Unit,
    api: PointsApi,
    studentId: String?,
    sentEmailChanged: (String) -> Unit,
    codeInputChanged: (String) -> Unit,
    summaryErrorChanged: (String) -> Unit,
    summaryErrorIsDangerChanged: (Boolean) -> Unit,
    resendCooldownChanged: (Int) -> Unit,
) {
    val email = emailInput.trim()
    if (!email.contains("@") || !email.contains(".")) {
        summaryErrorChanged("邮箱格式不正确"); summaryErrorIsDangerChanged(true); return
    }
    sendingChanged(true)
    summaryErrorChanged("")
    scope.launch {
        val r = api.sendEmailCode(email, studentId)
        summaryErrorChanged(r.message.ifEmpty { if (r.ok) "验证码已发送，请查收邮件" else "验证码发送失败" })
        summaryErrorIsDangerChanged(!r.ok)
        if (r.ok) { sentEmailChanged(email); codeInputChanged("") }
        // The server's cooldown when it gives one, else a minute after a successful send.
        resendCooldownChanged(r.cooldownSeconds.takeIf { it > 0 } ?: if (r.ok) 60 else 0)
        sendingChanged(false)
    }
}

internal fun bindCheckin(
    scope: CoroutineScope,
    emailInput: String,
    summaryErrorChanged: (String) -> Unit,
    summaryErrorIsDangerChanged: (Boolean) -> Unit,
    model: AppViewModel,
    studentId: String?,
    cache: TimedCache,
    appVersion: String,
    localSummary: MutableState<PointsApi.Summary?>,
    preferences: AppPreferences,
    codeInput: String,
    bindingChanged: (Boolean) -> Unit,
    sentEmail: String,
    sentEmailChanged: (String) -> Unit,
    codeInputChanged: (String) -> Unit,
    bound: Boolean,
    summary: PointsApi.Summary?,
    onSummaryChanged: (PointsApi.Summary?) -> Unit,
    summaryLoadingChanged: (Boolean) -> Unit,
    api: PointsApi,
    lastSyncAt: MutableState<Long>,
    summaryLoadError: MutableState<String>,
) {
    val email = emailInput.trim()
    when {
        !email.contains("@") || !email.contains(".") -> { summaryErrorChanged("邮箱格式不正确"); summaryErrorIsDangerChanged(true); return }
        sentEmail.isEmpty() -> { summaryErrorChanged("请先发送验证码"); summaryErrorIsDangerChanged(true); return }
        codeInput.length != 6 -> { summaryErrorChanged("请输入邮箱收到的 6 位验证码"); summaryErrorIsDangerChanged(true); return }
    }
    bindingChanged(true)
    summaryErrorChanged("")
    scope.launch {
        val r = model.bindEmailSafe(email, studentId, codeInput)
        val done = if (bound) "换绑成功" else "绑定成功"
        summaryErrorChanged(r.message.ifEmpty { if (r.ok) done else "绑定失败" } + if (r.ok && r.gained > 0) "（+${r.gained} 积分）" else "")
        summaryErrorIsDangerChanged(!r.ok)
        if (r.ok) { sentEmailChanged(""); codeInputChanged("") }
        bindingChanged(false)
        if (r.ok) refreshAfterEmailChange(cache, api, model, localSummary, onSummaryChanged, summaryLoadingChanged, lastSyncAt, summaryLoadError)
    }
}

internal fun unbindCheckin(
    scope: CoroutineScope,
    unbindingChanged: (Boolean) -> Unit,
    summaryErrorChanged: (String) -> Unit,
    summaryErrorIsDangerChanged: (Boolean) -> Unit,
    model: AppViewModel,
    studentId: String?,
    cache: TimedCache,
    summary: PointsApi.Summary?,
    api: PointsApi,
    onSummaryChanged: (PointsApi.Summary?) -> Unit,
    summaryLoadingChanged: (Boolean) -> Unit,
    lastSyncAt: MutableState<Long>,
    summaryLoadError: MutableState<String>,
) {
    unbindingChanged(true)
    summaryErrorChanged("")
    scope.launch {
        val r = model.unbindEmailSafe(studentId)
        summaryErrorChanged(r.message.ifEmpty { if (r.ok) "已解绑邮箱" else "解绑失败" })
        summaryErrorIsDangerChanged(!r.ok)
        unbindingChanged(false)
        if (r.ok) refreshAfterEmailChange(cache, api, model, null, onSummaryChanged, summaryLoadingChanged, lastSyncAt, summaryLoadError)
    }
}

private suspend fun refreshAfterEmailChange(
    cache: TimedCache,
    api: PointsApi,
    model: AppViewModel,
    localSummary: MutableState<PointsApi.Summary?>?,
    onSummaryChanged: (PointsApi.Summary?) -> Unit,
    summaryLoadingChanged: (Boolean) -> Unit,
    lastSyncAt: MutableState<Long>,
    summaryLoadError: MutableState<String>,
) {
    invalidatePointsCache(cache)
    summaryLoadingChanged(true)
    val s = api.summary()
    summaryLoadingChanged(false)
    if (!s.ok) { summaryLoadError.value = s.message.ifEmpty { "积分信息加载失败" }; return }
    lastSyncAt.value = cache.put("points_summary", PointsCacheCodec.encodeSummary(s))
    localSummary?.value = s
    model.applyPointsSummary(s)
    onSummaryChanged(s)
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
