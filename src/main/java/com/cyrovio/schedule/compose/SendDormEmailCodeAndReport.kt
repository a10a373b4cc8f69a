/*
 * Requests a verification code for the trimmed email. It shows the server's message, or a default
 * chosen by success, and sets codeSentState to the success flag.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.AppApi

internal suspend fun sendDormEmailCodeAndReport(
    api: AppApi,
    emailInputState: MutableState<String>,
    messageState: MutableState<String>,
    codeSentState: MutableState<Boolean>,
    busyState: MutableState<Boolean>
) {
    val result = api.sendDormEmailCode(emailInputState.value.trim())
    messageState.value = result.message.ifEmpty { if (result.success) "验证码已发送，请查收" else "发送失败" }
    codeSentState.value = result.success
    // busyState is cleared whether or not sending succeeded.
    busyState.value = false
}
