/*
 * Produces the item slot for a sign-history lazy list: the index selects an XxtNoticeItem, and
 * XxtSignRecordRow receives that record plus a handler that calls onOpenRecord with it.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

internal class XxtSignHistoryOpenRecord4(
    private val onOpenRecord: (XxtNoticeItem) -> Unit,
    private val record: XxtNoticeItem,
) : () -> Unit {
    override fun invoke() {
        onOpenRecord(record)
    }
}

/**
 * Keying remember on onOpenRecord and record builds a new handler only when one of them changes.
 */
fun xxtSignHistoryItemContent4(
    items: List<XxtNoticeItem>,
    onOpenRecord: (XxtNoticeItem) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val record = items[index]
    val onOpen = remember(onOpenRecord, record) { XxtSignHistoryOpenRecord4(onOpenRecord, record) }
    XxtSignRecordRow(record, onOpen)
}
