/*
 * Key function that yields null for every item, so no custom keys apply.
 */
package com.cyrovio.schedule.compose

object CourseItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
