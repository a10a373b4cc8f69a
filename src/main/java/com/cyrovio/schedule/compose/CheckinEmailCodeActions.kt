/*
 * Handles the email verification-code steps and the invite-code section of the check-in screen.
 * Each click handler first validates input synchronously and sets the shared message, error and
 * busy or pending states. It then launches a coroutine in the caller's scope, passing the same
 * state holders on to sendEmailCode, verifyEmailCode or resendEmailCode. The invite-code
 * composable shows a spinner until the invite code state is non-empty. The trailing setters each
 * write one value into a given MutableState.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.core.data.TimedCache
import com.cyrovio.schedule.core.network.PointsApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the entered email and, if it looks usable, starts sending the verification code.
private fun onSendCodeClick(
    scope: CoroutineScope,
    emailState: MutableState<String>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    codeSentState: MutableState<Boolean>,
    api: PointsApi,
    rawEmail: String,
    busyState: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    countdown: MutableState<Boolean>,
) {
    // The check runs on the trimmed state value rather than on rawEmail; rawEmail is passed
    // through to sendEmailCode unchanged.
    val normalized = emailState.value.trim()
    when {
        normalized.isEmpty() -> {
            messageState.value = "请先输入邮箱"
            errorState.value = true
        }
        !normalized.contains("@") || !normalized.contains(".") -> {
            messageState.value = "邮箱格式不正确"
            errorState.value = true
        }
        else -> {
            // These states are set before the coroutine starts, so the next recomposition already
            // reflects them while the request is still running.
            codeSentState.value = true
            messageState.value = ""
            errorState.value = false
            scope.launch {
                sendEmailCode(api, normalized, rawEmail, messageState, errorState, busyState, sending, countdown, codeSentState)
            }
        }
    }
}

// Checks the email and the 6-digit code, then submits them for verification.
private fun onVerifyClick(
    scope: CoroutineScope,
    emailState: MutableState<String>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    codeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    api: AppViewModel,
    currentEmail: String,
    prefs: AppPreferences,
    inviteCode: String,
    codeSent: MutableState<Boolean>,
    resendPending: MutableState<Boolean>,
    autoSubmit: Boolean,
    autoSubmitPending: MutableState<Boolean>,
    countdown: TimedCache,
    summaryState: MutableState<PointsApi.Summary>,
    sendApi: PointsApi,
    sendBusy: MutableState<Boolean>,
    sendCountdown: MutableState<Boolean>,
) {
    // The email and the code are trimmed separately, so spaces pasted around the code do not count
    // toward its length.
    val normalized = emailState.value.trim()
    val code = codeState.value.trim()
    when {
        normalized.isEmpty() -> { messageState.value = "请输入邮箱"; errorState.value = true }
        // Only the length is checked here, not whether the characters are digits. For example,
        // "12345" is rejected and "abcdef" is accepted.
        code.length != 6 -> { messageState.value = "请输入邮箱收到的 6 位验证码"; errorState.value = true }
        else -> {
            // The busy flag and the cleared message are set synchronously on the click. The
            // launched coroutine receives busyState, so any reset of the flag happens inside
            // verifyEmailCode.
            busyState.value = true
            messageState.value = ""
            errorState.value = false
            scope.launch {
                verifyEmailCode(api, normalized, currentEmail, code, prefs, inviteCode, codeSent, resendPending, autoSubmit, messageState, errorState, busyState, emailState, codeState, autoSubmitPending, countdown, scope, summaryState, sendApi, sendBusy, sendCountdown)
            }
        }
    }
}

// Clears any previous message and requests a new code for the current email.
private fun onResendClick(
    scope: CoroutineScope,
    resendPending: MutableState<Boolean>,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    api: AppViewModel,
    currentEmail: String,
    countdown: TimedCache,
    summaryState: MutableState<PointsApi.Summary>,
    sendApi: PointsApi,
    sendBusy: MutableState<Boolean>,
    sendCountdown: MutableState<Boolean>,
    codeSent: MutableState<Boolean>,
) {
    // The pending flag is raised before launching, so the UI can show the resend as in progress as
    // soon as the click is handled.
    resendPending.value = true
    messageState.value = ""
    errorState.value = false
    scope.launch {
        resendEmailCode(api, currentEmail, messageState, errorState, resendPending, countdown, scope, summaryState, sendApi, sendBusy, sendCountdown, codeSent)
    }
}

// The steps the click handlers above hand on to (each clears the busy flag it was given).

// Sends the code to [email]; a failed send takes back the code-sent flag the click set.
private suspend fun sendEmailCode(
    api: PointsApi,
    email: String,
    rawEmail: String,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    countdown: MutableState<Boolean>,
    codeSentState: MutableState<Boolean>,
) {
    sending.value = true
    val r = api.sendEmailCode(email)
    setCheckinMessage(messageState, r.message.ifEmpty { if (r.ok) "验证码已发送，请查收邮件" else "验证码发送失败" })
    errorState.value = !r.ok
    codeSentState.value = r.ok
    countdown.value = r.ok
    sending.value = false
    busyState.value = false
}

// Binds [email] with the mailed code; on success the summary is fetched again past the cache.
private suspend fun verifyEmailCode(
    api: AppViewModel,
    email: String,
    currentEmail: String,
    code: String,
    prefs: AppPreferences,
    inviteCode: String,
    codeSent: MutableState<Boolean>,
    resendPending: MutableState<Boolean>,
    autoSubmit: Boolean,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    autoSubmitPending: MutableState<Boolean>,
    countdown: TimedCache,
    scope: CoroutineScope,
    summaryState: MutableState<PointsApi.Summary>,
    sendApi: PointsApi,
    sendBusy: MutableState<Boolean>,
    sendCountdown: MutableState<Boolean>,
) {
    val r = api.bindEmailSafe(email, prefs.user?.studentId, code)
    setCheckinMessage(messageState, r.message.ifEmpty { if (r.ok) "绑定成功" else "绑定失败" } + if (r.ok && r.gained > 0) "（+${r.gained} 积分）" else "")
    errorState.value = !r.ok
    autoSubmitPending.value = false
    if (r.ok) {
        codeSent.value = false
        sendCountdown.value = false
        setProfileCode(codeState, "")
        setProfileEmail(emailState, r.email ?: email)
        invalidatePointsCache(countdown)
        val s = sendApi.summary()
        if (s.ok) { setCheckinSummary(summaryState, s); api.applyPointsSummary(s) }
    }
    busyState.value = false
}

// Sends a new code to the address the last one went to.
private suspend fun resendEmailCode(
    api: AppViewModel,
    currentEmail: String,
    messageState: MutableState<String>,
    errorState: MutableState<Boolean>,
    resendPending: MutableState<Boolean>,
    countdown: TimedCache,
    scope: CoroutineScope,
    summaryState: MutableState<PointsApi.Summary>,
    sendApi: PointsApi,
    sendBusy: MutableState<Boolean>,
    sendCountdown: MutableState<Boolean>,
    codeSent: MutableState<Boolean>,
) {
    sendEmailCode(sendApi, currentEmail.trim(), currentEmail, messageState, errorState, resendPending, sendBusy, sendCountdown, codeSent)
}

/**
 * This and the following setters are one-line wrappers that assign value to the given state. Each
 * write triggers recomposition of the composables that read that state.
 */
private fun setCheckinSummary(state: MutableState<PointsApi.Summary>, value: PointsApi.Summary) {
    state.value = value
}

private fun setCheckinMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCheckinError(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Replaces the whole log list at once, so readers of this state always see a complete list and
 * never a partly updated one.
 */
private fun setPointsLogs(state: MutableState<List<PointsApi.PointsLog>>, value: List<PointsApi.PointsLog>) {
    state.value = value
}

private fun setCheckinInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setProfileSummary(state: MutableState<PointsApi.Summary>, value: PointsApi.Summary) {
    state.value = value
}

private fun setProfileEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setProfileMessage(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writing an empty string here sends inviteCodeContent back to its spinner branch.
 */
private fun setInviteCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setProfileCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setProfileText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCardText(state: MutableState<String>, value: String) {
    state.value = value
}
