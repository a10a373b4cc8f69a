package com.cyrovio.schedule.compose.life2

/**
 * Null item key function
 */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
