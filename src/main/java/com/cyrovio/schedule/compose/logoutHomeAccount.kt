/*
 * Logs the current account out on the server, removes it from local storage and makes another
 * stored account current. With none left, the signed-in UI state is cleared; otherwise the session
 * is refreshed for the new current account.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.model.XxtAccount
import com.cyrovio.schedule.core.model.XxtProfile
import com.cyrovio.schedule.core.network.XxtApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope

internal suspend fun logoutHomeAccount(
            prefs: AppPreferences,
            xxt: XxtApi,
            accounts: MutableState<List<XxtAccount>>,
            loggedIn: MutableState<Boolean>,
            profile: MutableState<XxtProfile?>,
            avatarUrl: MutableState<String>,
            scope: CoroutineScope,
            loading: MutableState<Boolean>,
            message: MutableState<String>,
            refreshing: MutableState<Boolean>,
        ) {
            val sid = prefs.xxtCurrentAccount
            // An empty id means no current account, so nothing is sent.
            if (sid.isEmpty()) return
            val result = xxt.logout(sid)
            if (result.success) {
                XxtLocalStore.remove(prefs, sid)
                val remaining = XxtLocalStore.list(prefs)
                accounts.value = remaining
                // The first remaining account becomes current; with none left, the empty id marks
                // no account, as the guard above checks.
                prefs.xxtCurrentAccount = remaining.firstOrNull()?.studentId ?: ""
                if (remaining.isEmpty()) {
                    loggedIn.value = false
                    profile.value = null
                    avatarUrl.value = ""
                } else {
                    refreshSession(scope, loading, prefs, xxt, accounts, loggedIn, profile, avatarUrl, message, refreshing)
                }
                // Written after the refresh call, so on success this is the last message this
                // function sets.
                message.value = "已退出当前账号"
            } else {
                message.value = result.message ?: "退出失败"
            }
        }
