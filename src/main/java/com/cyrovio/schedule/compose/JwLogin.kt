/*
 * Logs in with trimmed credentials; on success saves them and calls onLogged, otherwise writes the
 * server message or exception text into error.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException

/** 登录并根据结果更新状态/回调 */
private suspend fun jwLogin(
    api: JwApi,
    onLogged: () -> Unit,
    account: MutableState<String>,
    password: MutableState<String>,
    remember: MutableState<Boolean>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        val res = api.login(account.value.trim(), password.value.trim())
        if (res.success) {
            // Saving happens only after a successful login, so rejected credentials are never
            // stored.
            api.saveAccount(account.value.trim(), password.value.trim(), remember.value)
            onLogged()
        } else {
            error.value = res.message
        }
    } catch (e: ApiException) {
        error.value = e.message ?: "登录失败"
    } catch (e: Exception) {
        error.value = "登录异常：" + e.message
    } finally {
        // In finally, so loading is cleared whether login succeeds, fails or throws.
        loading.value = false
    }
}
