package com.cyrovio.schedule.core.data.remote

/**
 * PageCursor —— 服务端分页响应的客户端视图。
 */
data class PageCursor(
    val cursor: String = "",
    val offset: Int = 0,
    val limit: Int = 20,
    val hasMore: Boolean = false,
    /** -1 表示服务端未上报 total。 */
    val total: Int = -1,
) {
    /** 下一页请求的光标（把当前页往前推进一页）。 */
    fun next(): PageCursor =
        copy(cursor = if (cursor.isBlank()) "" else cursor, offset = offset + limit)

    /** 是否为首页。 */
    fun isFirst(): Boolean = offset <= 0 && cursor.isBlank()
}
