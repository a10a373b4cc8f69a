/*
 * A single stateless instance serves every caller.
 */
package com.cyrovio.schedule.compose

// 默认的条目类型：对任何条目都返回 null。
object ScheduleChangesNullKey : (Any) -> Any? {

	override fun invoke(item: Any): Any? = null
}
