package com.cyrovio.schedule.core.domain.search

/**
 * 一段需要高亮的文本区间。
 *
 * @property field 所属字段
 * @property start [start, end) 半开区间
 */
data class Highlight(
    val field: SearchField,
    val start: Int,
    val end: Int
) {
    val length: Int get() = end - start

    /**
     * Different fields never overlap, and [0,3) with [3,5) only touch.
     */
    fun overlaps(other: Highlight): Boolean =
        field == other.field && start < other.end && other.start < end
}
