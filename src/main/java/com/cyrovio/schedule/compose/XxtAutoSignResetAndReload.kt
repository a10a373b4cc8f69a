/*
 * Resets today's auto-sign execution mark using the lock password and shows the result.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun xxtAutoSignResetAndReload(
    api: XxtApi,
    lockPassword: MutableState<String>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    configLoading: MutableState<Boolean>,
    config: MutableState<JSONObject?>,
    configLoadFailed: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    val password = lockPassword.value
    val result = api.resetAutoSignToday(password)
    // The server message is preferred, and the default text is chosen only when that message is
    // null.
    message.value = result.message ?: if (result.success) "已重置今日执行标记" else "重置失败"
    // The config is reloaded only after a successful reset. The saving flag is cleared on both
    // outcomes.
    if (result.success) {
        loadXxtAutoSignConfig(scope, configLoading, api, lockPassword, config, message, configLoadFailed)
    }
    saving.value = false
}
