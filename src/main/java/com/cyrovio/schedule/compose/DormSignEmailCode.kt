package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

/**
 * Requests an email verification code and writes the outcome into Compose state, using a default
 * message when the server returns none.
 */
internal suspend fun dormSignEmailCode(
    vm: AppViewModel,
    em: String,
    studentId: String,
    emailMsg: MutableState<Pair<Boolean, String>?>,
    emailCodeSentTo: MutableState<String>,
    emailCode: MutableState<String>,
    emailCodeCooldownUntil: MutableState<Long>,
    emailCodeSending: MutableState<Boolean>,
) {
    val result = vm.core.pointsApi.sendEmailCode(em, studentId.ifEmpty { null })
    val message = result.message.ifEmpty { if (result.ok) "验证码已发送，请查收邮件" else "验证码发送失败" }
    emailMsg.value = result.ok to message
    if (result.ok) {
        // On success, records the address and clears any code typed earlier.
        emailCodeSentTo.value = em
        emailCode.value = ""
        // One-minute cooldown before another code can be requested
        emailCodeCooldownUntil.value = System.currentTimeMillis() + 60_000L
    }
    emailCodeSending.value = false
}
