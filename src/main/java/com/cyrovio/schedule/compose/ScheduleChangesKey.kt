/*
 * Lets a key function written per item serve a caller that asks by index.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.JwApi

/**
 * 按索引取出调课条目，再交给 key 函数算出该条目的 key。
 */
class ScheduleChangesKey(private val key: (Any) -> Any, private val items: List<JwApi.ScheduleChangeItem>) : (Int) -> Any {

	/**
	 * An index outside items throws IndexOutOfBoundsException.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
