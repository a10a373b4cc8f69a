/*
 * Adapts a per-work content-type lambda into an index-based lookup over a fixed list.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.XxtApi

internal class IndexedContentType(private val contentType: (XxtApi.XxtWork) -> Any?, private val items: List<XxtApi.XxtWork>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
