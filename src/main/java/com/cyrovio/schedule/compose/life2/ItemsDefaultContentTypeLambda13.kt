package com.cyrovio.schedule.compose.life2

// Default content type: every item has none.
internal object ItemsDefaultContentTypeLambda13 : Function1<Any?, Any?> {
    /**
     * Null for every item puts all items in one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
