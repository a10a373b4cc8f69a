/*
 * Function object that gives null for any item, whatever the argument.
 */
package com.cyrovio.schedule.compose.life2

internal object CampusNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
