/*
 * toMap stores the constant's name, not its display label.
 */
package com.cyrovio.schedule.core.data.xxt

enum class XxtExamStatus(val label: String) {
    NOT_STARTED("未开始"),
    ONGOING("进行中"),
    FINISHED("已结束"),
    UNKNOWN("未知"),
}
