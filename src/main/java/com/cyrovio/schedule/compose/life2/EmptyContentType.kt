package com.cyrovio.schedule.compose.life2

// Default content type for list items: none.
private object EmptyContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
