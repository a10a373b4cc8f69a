/*
 * Logs in to the Xxt service and writes the outcome into Compose state: success marks the student
 * as current account and stores their profile locally, failure shows the server message or a
 * fallback.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.model.XxtAccount
import com.cyrovio.schedule.core.model.XxtProfile
import com.cyrovio.schedule.core.network.XxtApi
import com.cyrovio.schedule.core.storage.AppPreferences

internal suspend fun loginXxtAccount(
    xxt: XxtApi,
    prefs: AppPreferences,
    username: MutableState<String>,
    password: MutableState<String>,
    saved: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Only the username is trimmed; the password is sent exactly as typed.
    val result = xxt.login(username.value.trim(), password.value)
    val studentId = result.studentId
    // A success without a student id is handled as a failure, since the id keys the saved account.
    if (result.success && studentId != null) {
        prefs.setXxtCurrentAccount(studentId)
        XxtLocalStore.save(prefs, XxtAccount(studentId, result.profile ?: XxtProfile(), System.currentTimeMillis()))
        saved.value = true
        message.value = "绑定成功"
    } else {
        message.value = result.message ?: "绑定失败，请检查账号密码"
    }
    // Busy is cleared after both the success and failure branches.
    busy.value = false
}
