/*
 * A key function that ignores its item and always returns null.
 */
package com.cyrovio.schedule.compose.life2

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
