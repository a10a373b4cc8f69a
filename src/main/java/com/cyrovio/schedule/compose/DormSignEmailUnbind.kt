package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

/**
 * Unbinds the email, reports the outcome with a default message when none is returned, clears the
 * saving flag, then calls refreshPointsSummary(true).
 */
internal suspend fun dormSignEmailUnbind(
    model: AppViewModel,
    studentId: String,
    emailMsg: MutableState<Pair<Boolean, String>?>,
    emailSaving: MutableState<Boolean>,
) {
    val r = model.unbindEmailSafe(studentId.ifEmpty { null })
    val message = r.message.ifEmpty { if (r.ok) "邮箱已解绑" else "解绑失败" }
    emailMsg.value = r.ok to message
    emailSaving.value = false
    model.refreshPointsSummary(true)
}
