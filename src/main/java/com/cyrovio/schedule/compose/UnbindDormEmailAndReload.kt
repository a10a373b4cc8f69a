/*
 * Unbinds the dorm email on the server, shows the result message and clears busyState. Only after
 * a successful unbind does it call reloadDormSignEmail with the shared states, so a failed call
 * leaves every other state untouched.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope

internal suspend fun unbindDormEmailAndReload(
    api: AppApi,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    prefs: AppPreferences,
    loggedInState: MutableState<Boolean>,
    cloudHasAccountState: MutableState<Boolean>,
    cloudAutoSignState: MutableState<Boolean>,
    cloudNotifyState: MutableState<Boolean>,
    boundEmailState: MutableState<String>,
    cloudLastState: MutableState<String>,
    notifyEnabledState: MutableState<Boolean>,
    autoSignEnabledState: MutableState<Boolean>,
    emailInputState: MutableState<String>,
    windowStartState: MutableState<String>
) {
    val result = api.unbindDormEmail()
    // A non-empty server message always wins. The fixed text is used only when the message is
    // empty, and which text is used depends on success.
    messageState.value = result.message.ifEmpty { if (result.success) "已解绑邮箱" else "解绑失败" }
    // busyState is cleared before the reload starts, so the busy flag does not cover the reload
    // step.
    busyState.value = false
    if (result.success) {
        // notifyEnabledState is forwarded as enabledState, matching how the save-with-code path
        // calls the same reload.
        reloadDormSignEmail(
            scope = scope,
            loadingState = loadingState,
            api = api,
            prefs = prefs,
            loggedInState = loggedInState,
            cloudHasAccountState = cloudHasAccountState,
            cloudAutoSignState = cloudAutoSignState,
            cloudNotifyState = cloudNotifyState,
            boundEmailState = boundEmailState,
            cloudLastState = cloudLastState,
            enabledState = notifyEnabledState,
            autoSignEnabledState = autoSignEnabledState,
            emailInputState = emailInputState,
            windowStartState = windowStartState
        )
    }
}
