/*
 * Indexes into items, so an out-of-range index throws, then returns null.
 */
package com.cyrovio.schedule.compose.xxt

class XxtSignHistoryContentTypeLambda(
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
