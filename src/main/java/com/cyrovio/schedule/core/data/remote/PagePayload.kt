package com.cyrovio.schedule.core.data.remote

/** 解码的分页视图。 */
data class PagePayload(
    val items: List<Payload>,
    val cursor: PageCursor,
    val raw: Any? = null,
) {
    /** 列表是否为空?*/
    val isEmpty: Boolean get() = items.isEmpty()

    /** 列表中条目数。*/
    val size: Int get() = items.size

    /** 是否有更多页可用。*/
    val hasMore: Boolean get() = cursor.hasMore
}
