/*
 * Ignores its argument and returns null, whatever value is passed in.
 */
package com.cyrovio.schedule.compose.life2

object CampusItemsNullContentType21 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
