package com.cyrovio.schedule.compose.xxt

// Content type for lazy list items; always null.
class NullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Still throws on an out-of-range index; every item gets null.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
