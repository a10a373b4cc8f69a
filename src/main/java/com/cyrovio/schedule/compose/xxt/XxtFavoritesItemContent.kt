/*
 * Renders one favorited notice as a lazy-list row chosen by index. It looks up the item, wraps the
 * open and remove callbacks in per-item action objects and passes them, with the shared current
 * time, to XxtFavoriteTopicRow.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

class XxtFavoritesItemContent(
    private val items: List<XxtNoticeItem>,
    private val now: Long,
    private val onOpenTopic: (XxtNoticeItem) -> Unit,
    private val onRemoveTopic: (XxtNoticeItem) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val item = items[i]
        val l = now
        // Keyed on both the callback and the item, so recomposition reuses the same action
        // instance until either changes; an index outside items fails on the lookup above.
        val onOpen = remember(onOpenTopic, item) { XxtFavoriteOpenAction(onOpenTopic, item) }
        val onRemove = remember(onRemoveTopic, item) { XxtFavoriteRemoveAction(onRemoveTopic, item) }
        XxtFavoriteTopicRow(
            item = item,
            now = l,
            onOpen = onOpen,
            onRemoveFavorite = onRemove,
        )
    }
}
