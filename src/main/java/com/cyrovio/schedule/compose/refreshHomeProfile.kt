/*
 * Re-fetches the current account's profile and stores it in both the UI state and the local
 * account store, then loads the avatar. The refreshing flag is raised before the network work and
 * lowered after it.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.model.XxtAccount
import com.cyrovio.schedule.core.model.XxtProfile
import com.cyrovio.schedule.core.network.XxtApi
import com.cyrovio.schedule.core.storage.AppPreferences

internal suspend fun refreshHomeProfile(
    prefs: AppPreferences,
    xxt: XxtApi,
    message: MutableState<String>,
    refreshing: MutableState<Boolean>,
    profile: MutableState<XxtProfile?>,
    accounts: MutableState<List<XxtAccount>>,
    avatarUrl: MutableState<String>,
) {
    val sid = prefs.xxtCurrentAccount
    // Returns before refreshing is set, so the flag keeps its previous value.
    if (sid.isEmpty()) {
        message.value = "请先登录学习通"
        return
    }
    refreshing.value = true
    val result = xxt.refreshProfile(sid)
    val nextProfile = result.profile
    if (!result.success || nextProfile == null) {
        message.value = result.message ?: "刷新失败"
    } else {
        profile.value = nextProfile
        val oldAccount = accounts.value.firstOrNull { it.studentId == sid }
        // Keeps the original addedAt when the account is already listed; only an unlisted account
        // gets the current time.
        XxtLocalStore.save(prefs, XxtAccount(sid, nextProfile, oldAccount?.addedAt ?: System.currentTimeMillis()))
        accounts.value = XxtLocalStore.list(prefs)
        // The avatar is fetched only after a successful profile refresh.
        val avatar = xxt.getUserAvatar(sid)
        avatarUrl.value = avatar
        message.value = "用户资料已刷新"
    }
    refreshing.value = false
}
