package com.cyrovio.schedule.compose.life2

/** Maps a list index to the content type of the item at that index. */
class BillContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // May return null; an index outside items throws instead.
        return contentType(items[index])
    }
}
