/*
 * Toggles email notification by saving the profile with the negated current flag, keeping the
 * autoSign flag and bound email unchanged. It then writes back the value the server reports and
 * clears busyState.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.AppApi

internal suspend fun saveDormSignEmailProfile(
    api: AppApi,
    autoSignEnabledState: MutableState<Boolean>,
    boundEmailState: MutableState<String>,
    notifyEnabledState: MutableState<Boolean>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    // Saves the profile with the email notification setting toggled
    val result = api.saveDormSignProfile(
        autoSignEnabled = autoSignEnabledState.value,
        email = boundEmailState.value,
        emailNotifyEnabled = !notifyEnabledState.value
    )
    if (result != null) {
        // The default for optBoolean and the elvis fallback both use the requested value. For
        // example, true before sends false, and a profile without the key still yields false.
        notifyEnabledState.value =
            result.profile?.optBoolean("emailNotifyEnabled", !notifyEnabledState.value)
                ?: !notifyEnabledState.value
        messageState.value = "邮件通知已" + if (notifyEnabledState.value) "开启" else "关闭"
    } else {
        messageState.value = "保存失败，请稍后重试"
    }
    // busyState is cleared on both the success and failure paths.
    busyState.value = false
}
