/*
 * Key function that ignores its item and always returns null.
 */
package com.cyrovio.schedule.compose

internal object PictureNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
