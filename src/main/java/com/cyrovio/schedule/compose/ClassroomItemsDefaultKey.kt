/*
 * Key function that returns null for any item passed.
 */
package com.cyrovio.schedule.compose

object ClassroomItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
