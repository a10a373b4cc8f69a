/*
 * Turns an item-based content-type function into an index-based one through items[index].
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.JwApi

class ScheduleChangesContentType(private val contentType: (Any) -> Any?, private val items: List<JwApi.ScheduleChangeItem>) : (Int) -> Any? {

	override fun invoke(index: Int): Any? = contentType(items[index])
}
