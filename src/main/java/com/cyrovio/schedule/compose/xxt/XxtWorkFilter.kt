/*
 * Gives labelled filter choices for the work list, each testing an item's status as computed for a
 * caller-supplied time.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtWorkItem
import com.cyrovio.schedule.core.data.xxt.XxtWorkStatus

enum class XxtWorkFilter(val label: String) {
    All("全部"),
    Pending("未交"),
    Submitted("已交"),
    Graded("已批阅"),
    Expired("已过期"),
    ;

    fun matches(item: XxtWorkItem, now: Long): Boolean {
        // Status is taken for the given now, not read as a stored field.
        val status = item.effectiveStatus(now)
        return when (this) {
            All -> true
            // An UNKNOWN status counts as pending, so such items appear here as well as under All.
            Pending -> status == XxtWorkStatus.NOT_STARTED || status == XxtWorkStatus.UNKNOWN
            Submitted -> status == XxtWorkStatus.SUBMITTED
            Graded -> status == XxtWorkStatus.GRADED
            Expired -> status == XxtWorkStatus.EXPIRED
        }
    }
}
