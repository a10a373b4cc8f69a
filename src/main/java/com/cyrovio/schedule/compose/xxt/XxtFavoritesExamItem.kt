/*
 * Renders one favorite exam row for a lazy list index. It casts the element at that index to
 * XxtExamItem and passes it to XxtFavoriteExamRow with the shared now timestamp. The open and
 * remove lambdas give that same item to the stored callbacks.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.cyrovio.schedule.core.data.xxt.XxtExamItem

private class XxtFavoritesExamItem(
    private val items: List<*>,
    private val now: Long,
    private val onOpenExam: (XxtExamItem) -> Unit,
    private val onRemoveExam: (XxtExamItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A non-exam element at this index makes the cast throw ClassCastException.
        val item = items[index] as XxtExamItem
        XxtFavoriteExamRow(
            exam = item,
            now = now,
            onOpen = { onOpenExam(item) },
            onRemove = { onRemoveExam(item) }
        )
    }
}
