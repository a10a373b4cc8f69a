/*
 * Saves the dorm sign profile using the typed email and verification code, then reports the
 * outcome in messageState and clears busyState. It only clears busyState and never sets it. A null
 * result counts as failure, and only the message and busy flag change. On success it resets the
 * code-entry state and calls reloadDormSignEmail with the same shared states.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveDormSignEmailCode(
    api: AppApi,
    autoSignEnabledState: MutableState<Boolean>,
    emailInputState: MutableState<String>,
    notifyEnabledState: MutableState<Boolean>,
    codeInputState: MutableState<String>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
    codeSentState: MutableState<Boolean>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    prefs: AppPreferences,
    loggedInState: MutableState<Boolean>,
    cloudHasAccountState: MutableState<Boolean>,
    cloudAutoSignState: MutableState<Boolean>,
    cloudNotifyState: MutableState<Boolean>,
    boundEmailState: MutableState<String>,
    cloudLastState: MutableState<String>,
    windowStartState: MutableState<String>
) {
    // Email and code are trimmed so whitespace from the input fields is not sent. The autoSign and
    // notify flags are sent as they currently stand.
    val result = api.saveDormSignProfile(
        autoSignEnabled = autoSignEnabledState.value,
        email = emailInputState.value.trim(),
        emailNotifyEnabled = notifyEnabledState.value,
        emailCode = codeInputState.value.trim()
    )
    messageState.value = if (result != null) "邮箱已保存：" + (result.profile?.optString("email")?.takeIf { it.isNotEmpty() } ?: emailInputState.value.trim()) else "保存失败，验证码可能不正确"
    busyState.value = false
    if (result != null) {
        // The code flags are cleared only after a successful save. After a failure the entered
        // code stays in place.
        codeSentState.value = false
        codeInputState.value = ""
        // notifyEnabledState is passed under the parameter name enabledState.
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
