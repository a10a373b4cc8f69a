/*
 * Renders one book entry of a lazy list: invoke fetches the book by index and places
 * bookCardContent inside a CampusCard. The waitlist lookup and the borrow and reserve callbacks
 * are passed through unchanged.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.BookItem

/** 命名类：持有数据与回调，在带 padding 的 Column 中显示图书卡片。 */
private class BookItemContent(
    private val items: List<BookItem>,
    private val waitlistOf: (String) -> Set<Long>,
    private val onBorrow: (String) -> Unit,
    private val onReserve: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val b = items[i]
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp)) {
            CampusCard { bookCardContent(b, waitlistOf, onBorrow, onReserve) }
        }
    }
}
