package com.cyrovio.schedule.compose.life2

/** Default content type for list items: every item gets no content type. */
object NullContentTypeLambda : Function1<Any?, Any?> {
    /**
     * Null is a valid content type, so all items share one reusable type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
