/*
 * Adapts an (index, item) key function to index-only form by looking the item up in items.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

class XxtMessagesKeyFunction(
    private val key: (Int, XxtNoticeItem) -> Any,
    private val items: List<XxtNoticeItem>,
) : (Int) -> Any {

    override fun invoke(p1: Int): Any = key((p1), (items[p1]))
}
