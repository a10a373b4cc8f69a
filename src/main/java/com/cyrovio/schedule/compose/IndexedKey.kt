/*
 * Adapts a per-work key lambda into an index-based lookup over a list.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.XxtApi

internal class IndexedKey(private val key: (XxtApi.XxtWork) -> Any, private val items: List<XxtApi.XxtWork>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
