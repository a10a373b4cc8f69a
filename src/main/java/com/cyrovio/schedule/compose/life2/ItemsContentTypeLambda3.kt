package com.cyrovio.schedule.compose.life2

// Maps a list index to the content type of the item at that position.
internal class ItemsContentTypeLambda3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * A null from contentType is returned unchanged for that item.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
