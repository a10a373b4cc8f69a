/*
 * Renders one notice card of a message list, chosen by index. It works out whether the card is
 * expanded, from its key in the shared expanded set, and whether it is unread. It then passes a
 * toggle action built over the same shared states.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

class XxtMessagesItemContent(
    private val items: List<XxtNoticeItem>,
    private val now: Long,
    private val onMarkRead: (String) -> Unit,
    private val expandedKeys: MutableState<Set<String>>,
    private val locallyReadKeys: MutableState<Set<String>>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val item = items[i]
        val l = now
        val expanded = readExpandedKeys(expandedKeys).contains(xxtNoticeKey(item))
        val unread = isUnread(locallyReadKeys, item)
        // The action keeps the MutableState holders, not their current sets, so it needs no
        // rebuild when the sets change; only the callback or item does.
        val onToggle = remember(onMarkRead, item) {
            XxtMessageToggleAction(item, expandedKeys, onMarkRead, locallyReadKeys)
        }
        XxtNoticeCard(
            notice = item,
            now = l,
            expanded = expanded,
            unread = unread,
            onToggle = onToggle,
        )
    }
}
