/*
 * A key function that ignores its item and always returns null.
 */
package com.cyrovio.schedule.compose.life2

private object SportItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
