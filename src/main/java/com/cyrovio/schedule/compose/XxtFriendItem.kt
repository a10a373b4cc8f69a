/*
 * Renders one row of a lazy friend list by looking up the friend at a position and placing that
 * friend's action content inside a backdrop card.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope

/** 好友列表项内容 */
private class XxtFriendItem(
    private val items: List<XxtApi.XxtFriend>,
    private val backdrop: Backdrop,
    private val coroutineScope: CoroutineScope,
    private val api: XxtApi,
    private val message: MutableState<String>,
    private val friends: MutableState<List<XxtApi.XxtFriend>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because List indexing throws otherwise.
        val friend = items[index]
        XxtCard(backdrop = backdrop) {
            FriendActionsContent(coroutineScope, api, friend, message, friends)
        }
    }
}
