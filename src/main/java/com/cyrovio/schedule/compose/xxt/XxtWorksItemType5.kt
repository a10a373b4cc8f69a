package com.cyrovio.schedule.compose.xxt

// Content type for the item at the given index; items carry no content type.
internal class XxtWorksItemType5(
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val item = items[index]
        // Null gives every row one shared content type, so row compositions can be reused.
        return null
    }

}
