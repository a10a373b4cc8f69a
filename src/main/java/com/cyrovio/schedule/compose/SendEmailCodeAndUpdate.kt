/*
 * Requests an email code for the address and student id, then sets the message and error flag from
 * the result. Only on success does it record the address, clear the code field and start a
 * cooldown. sendingCode is cleared last, after the call returns.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.PointsApi

internal suspend fun sendEmailCodeAndUpdate(
    points: PointsApi,
    mail: String,
    accountStudentId: String,
    message: MutableState<String?>,
    messageError: MutableState<Boolean>,
    codeSentEmail: MutableState<String?>,
    codeInput: MutableState<String>,
    codeCooldownUntil: MutableState<Long?>,
    sendingCode: MutableState<Boolean>
) {
    val r = points.sendEmailCode(mail, accountStudentId)
    message.value = r.message.ifEmpty { if (r.ok) "验证码已发送" else "验证码发送失败" }
    messageError.value = !r.ok
    if (r.ok) {
        codeSentEmail.value = mail
        codeInput.value = ""
        // The cooldown is stored as an absolute time in epoch milliseconds: sending at 1,000 sets
        // 61,000.
        codeCooldownUntil.value = System.currentTimeMillis() + 60_000L
    }
    sendingCode.value = false
}
