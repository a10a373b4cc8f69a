package com.cyrovio.schedule.compose.life2

/**
 * Null content type function
 */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so all items share the null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
