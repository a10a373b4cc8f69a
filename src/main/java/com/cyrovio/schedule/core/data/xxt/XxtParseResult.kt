/*
 * Wraps one parse: the mapped items plus an optional error text.
 */
package com.cyrovio.schedule.core.data.xxt

/** 一次解析的结果：项 + 可选错误文案。 */
data class XxtParseResult<T>(
    val items: List<T> = emptyList(),
    val error: String? = null,
) {
    /**
     * Success depends only on error, so an empty list with no error still counts as ok.
     */
    val ok: Boolean get() = error == null
    val size: Int get() = items.size

    val isEmpty: Boolean get() = items.isEmpty()

    fun <R> map(transform: (T) -> R): XxtParseResult<R> =
        XxtParseResult(items.map(transform), error)
}
