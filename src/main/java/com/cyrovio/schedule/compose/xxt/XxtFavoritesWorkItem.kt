/*
 * Renders one favorite work row for a lazy list index. It casts the element at that index to
 * XxtWorkItem and passes it to XxtFavoriteWorkRow with the shared now timestamp. The open and
 * remove lambdas give that same item to the stored callbacks.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem

private class XxtFavoritesWorkItem(
    private val items: List<*>,
    private val now: Long,
    private val onOpenWork: (XxtWorkItem) -> Unit,
    private val onRemoveWork: (XxtWorkItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A non-work element at this index makes the cast throw ClassCastException.
        val item = items[index] as XxtWorkItem
        XxtFavoriteWorkRow(
            work = item,
            now = now,
            onOpen = { onOpenWork(item) },
            onRemove = { onRemoveWork(item) }
        )
    }
}
