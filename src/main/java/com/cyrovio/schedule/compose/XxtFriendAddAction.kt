/*
 * Adds a friend by code, reports the outcome in message and, on success, clears the inputs and
 * reloads the friend list through loadFriends. It clears the caller's busy flag at the end.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.CoroutineScope

/** 添加好友：API + 成功后重新加载列表，最后解除忙碌状态 */
internal suspend fun addFriendAction(
    api: XxtApi,
    addCode: MutableState<String>,
    message: MutableState<String>,
    resolvedName: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    reviewShareCode: MutableState<String>,
    reviewFriends: MutableState<List<XxtApi.XxtFriend>>,
    friendsBusy: MutableState<Boolean>,
) {
    // Normalizes the typed code, so " ab12 " is sent as "AB12".
    val code = addCode.value.trim().uppercase()
    val result = api.addFriend(code)
    // The server's message takes priority; only a null message falls back to fixed text chosen by
    // success.
    message.value = result.message ?: if (result.success) "已添加好友" else "添加失败"
    if (result.success) {
        addCode.value = ""
        resolvedName.value = ""
        loadFriends(scope, loading, api, reviewShareCode, reviewFriends)
    }
    // Reached after both success and failure, once addFriend returns.
    friendsBusy.value = false
}
