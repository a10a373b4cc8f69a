package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem

class XxtMessagesContentType(private val items: List<XxtNoticeItem>) :
    (Int) -> Any? {

    // No content type is used; the item is still looked up by index.
    override fun invoke(p1: Int): Any? {
        // An out-of-range p1 still throws here before null is returned.
        items[p1]
        return null
    }
}
