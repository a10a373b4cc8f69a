package com.cyrovio.schedule.core.data.social

/** 分页结果。 */
data class PostPage(
    val items: List<BoardPostCard>,
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val totalPages: Int,
    val hasMore: Boolean,
)
