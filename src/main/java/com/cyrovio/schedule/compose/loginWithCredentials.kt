/*
 * Signs in with the entered credentials. On success it records the account locally, makes it
 * current and navigates back; on failure it shows the returned message or a default.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.model.XxtAccount
import com.cyrovio.schedule.core.model.XxtProfile
import com.cyrovio.schedule.core.network.XxtApi
import com.cyrovio.schedule.core.storage.AppPreferences

internal suspend fun loginWithCredentials(
    xxt: XxtApi,
    prefs: AppPreferences,
    vm: AppViewModel,
    username: MutableState<String>,
    password: MutableState<String>,
    accounts: MutableState<List<XxtAccount>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Only the username is trimmed; the password is sent exactly as typed.
    val cleanUsername = username.value.trim()
    val cleanPassword = password.value
    val result = xxt.login(cleanUsername, cleanPassword)
    val sid = result.studentId
    if (result.success && sid != null) {
        prefs.xxtCurrentAccount = sid
        // A missing profile is stored as an empty XxtProfile, stamped with the current time.
        XxtLocalStore.save(prefs, XxtAccount(sid, result.profile ?: XxtProfile(), System.currentTimeMillis()))
        accounts.value = XxtLocalStore.list(prefs)
        vm.back()
    } else {
        message.value = result.message ?: "登录失败，请检查账号密码"
    }
    // Cleared after either branch, so the busy indicator ends however login turned out.
    busy.value = false
}
