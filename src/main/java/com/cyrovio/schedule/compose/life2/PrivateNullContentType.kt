/*
 * A content-type function that returns null for every item.
 */
package com.cyrovio.schedule.compose.life2

private object NullContentType : (item: Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
