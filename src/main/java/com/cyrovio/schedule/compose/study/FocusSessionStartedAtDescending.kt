/*
 * Orders focus sessions newest first by passing startedAt to compareValues in swapped order.
 */
package com.cyrovio.schedule.compose.study

import com.cyrovio.schedule.core.data.study.FocusSession

private class FocusSessionStartedAtDescending<T> : Comparator<FocusSession> {
	override fun compare(a: FocusSession, b: FocusSession): Int {
		return compareValues(b.startedAt, a.startedAt)
	}
}
