/*
 * Validation failures for a placement, each with its user-facing message.
 */
package com.cyrovio.schedule.core.domain.planning

enum class PlacementProblem(val label: String) {
    WEEKDAY("星期必须在 1..7"),
    SECTION_RANGE("节次必须大于等于 1"),
    SECTION_ORDER("结束节次不能早于开始节次"),
    TOTAL_WEEKS("总周数必须大于等于 1"),
}
