/*
 * Wraps friend removal as a no-argument function so it can serve as a click handler, launching
 * removeFriendAction in the given scope on each call.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 移除好友点击事件 lambda：调用 removeFriendAction */
internal class XxtFriendRemoveClick(
    private val scope: CoroutineScope,
    private val api: XxtApi,
    private val friend: XxtApi.XxtFriend,
    private val message: MutableState<String>,
    private val reviewFriends: MutableState<List<XxtApi.XxtFriend>>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; each click starts its own coroutine and request.
        scope.launch {
            removeFriendAction(api, friend, message, reviewFriends)
        }
    }
}
