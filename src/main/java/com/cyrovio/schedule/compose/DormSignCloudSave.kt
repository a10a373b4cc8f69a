/*
 * Saves the dorm sign-in auto-sign settings held in Compose state to the server and reports the
 * result back through the same state objects. It first tries a direct cloud-config save keyed by
 * studentId. If that is rejected, it logs in and saves a profile instead. On success it clears the
 * four dirty flags and may take the email the server returns. On every path it sets autoSignMsg
 * and clears autoSignSaving.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.network.AppApi

internal suspend fun dormSignCloudSave(
    studentId: String,
    vm: AppViewModel,
    hasOwnKq: Boolean,
    localMsg: String,
    autoSignEnabled: MutableState<Boolean>,
    autoSignTime: MutableState<String>,
    autoSignOffset: MutableState<String>,
    emailNotify: MutableState<Boolean>,
    cloudEmail: MutableState<String>,
    kqPwd: MutableState<String>,
    boundEmail: String,
    cloudDirtySwitch: MutableState<Boolean>,
    cloudDirtyTime: MutableState<Boolean>,
    cloudDirtyOffset: MutableState<Boolean>,
    cloudDirtyNotify: MutableState<Boolean>,
    cloudSyncMsg: MutableState<Pair<Boolean, String>?>,
    autoSignMsg: MutableState<Pair<Boolean, String>?>,
    autoSignSaving: MutableState<Boolean>,
) {
    var errMsg = ""
    var cloudOk = false
    // An empty studentId skips all network calls and leaves cloudOk false, so the caller sees the
    // local-only message with this error.
    if (studentId.isEmpty()) {
        errMsg = "未登录，无法同步到服务器"
    } else {
        val api = vm.core.appApi
        // The time gets ":00" appended, so "07:30" is sent as "07:30:00"; an offset that is not a
        // number is sent as null.
        val saved = api.saveDormSignCloudConfig(
            studentId,
            autoSignEnabled.value,
            autoSignTime.value + ":00",
            autoSignOffset.value.toIntOrNull(),
            emailNotify.value,
        )
        if (saved.success) {
            cloudOk = true
            saved.profile?.optString("email")?.takeIf { it.isNotEmpty() }
                ?.let { cloudEmail.value = it }
        } else {
            // Direct save was rejected: log in first, then save the profile instead
            val login = api.dormSignLogin(studentId, if (hasOwnKq) kqPwd.value else "", !hasOwnKq)
            if (!login.success) {
                errMsg = login.message
            } else {
                // An email already taken from the server is preferred over the bound one.
                val credential = if (cloudEmail.value.isNotEmpty()) cloudEmail.value else boundEmail
                val profile = api.saveDormSignProfile(
                    autoSignEnabled.value,
                    credential,
                    emailNotify.value,
                    autoSignTime.value + ":00",
                    autoSignOffset.value.toIntOrNull(),
                )
                if (profile != null) {
                    cloudOk = true
                    profile.profile?.optString("email")?.takeIf { it.isNotEmpty() }
                        ?.let { cloudEmail.value = it }
                } else {
                    errMsg = "服务器未接受这次保存"
                }
            }
        }
    }
    if (cloudOk) {
        cloudDirtySwitch.value = false
        cloudDirtyTime.value = false
        cloudDirtyOffset.value = false
        cloudDirtyNotify.value = false
        cloudSyncMsg.value = Pair(true, "已按服务器上的云端配置同步")
    }
    autoSignMsg.value = if (cloudOk) Pair(true, localMsg)
    else Pair(false, "已保存到本机；云端未同步：$errMsg")
    autoSignSaving.value = false
}
