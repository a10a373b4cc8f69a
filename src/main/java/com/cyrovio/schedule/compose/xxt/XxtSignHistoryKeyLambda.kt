/*
 * Gives lazy-list keys by passing each index and its item to key.
 */
package com.cyrovio.schedule.compose.xxt

class XxtSignHistoryKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
