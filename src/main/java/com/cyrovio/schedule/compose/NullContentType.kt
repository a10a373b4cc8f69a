/*
 * Function object that ignores its argument and always returns null.
 */
package com.cyrovio.schedule.compose

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(p1: Any) = null
}
