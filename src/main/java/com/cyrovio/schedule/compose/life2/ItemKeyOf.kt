/*
 * Same index lookup as ItemContentTypeOf, but it applies the key function instead; out-of-range
 * indices throw.
 */
package com.cyrovio.schedule.compose.life2

/** 将列表下标映射为对应条目的 key。 */
private class ItemKeyOf<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
