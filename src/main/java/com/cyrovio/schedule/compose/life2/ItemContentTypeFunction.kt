package com.cyrovio.schedule.compose.life2

/**
 * Maps a list index to the content type of the item at that index.
 */
class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * index must be a valid position in items, or this throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
