/*
 * Removes a friend through the API, then shows the server message and drops that friend from the
 * local list on success.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi

/** 移除好友：API + 更新消息 + 本地列表移除 */
internal suspend fun removeFriendAction(
    api: XxtApi,
    friend: XxtApi.XxtFriend,
    message: MutableState<String>,
    reviewFriends: MutableState<List<XxtApi.XxtFriend>>,
) {
    val result = api.removeFriend(friend.studentId)
    // A null server message clears the text.
    message.value = result.message ?: ""
    if (result.success) {
        // Filters by studentId, so every entry with that id goes, and no reload is needed.
        reviewFriends.value = reviewFriends.value.filter { it.studentId != friend.studentId }
    }
}
