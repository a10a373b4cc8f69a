package com.cyrovio.schedule.compose.life2

// Maps a lazy list index to the content type of the item at that index.
class CampusCardContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Items with equal content types may reuse each other's composition.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
