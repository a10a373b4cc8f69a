package com.cyrovio.schedule.compose.life2

/**
 * Maps a list index to the key of the item at that index.
 *
 * @param key key selector applied to the item
 * @param items source list
 */
class ItemKeyFunction<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * index must be a valid position in items, or this throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
