/*
 * Each state carries a display label and two flags that are exact opposites for every entry. As a
 * result, OPEN and CLOSED are built once from entries and split all six values with no overlap.
 */
package com.cyrovio.schedule.core.data.study

/**
 * 作业状态。
 *
 * [terminal] 为真表示已结束（[SUBMITTED]、[GRADED]、[CANCELLED]），
 * [open] 为真表示仍未完结（[NOT_STARTED]、[IN_PROGRESS]、[LATE]）。
 */
enum class AssignmentStatus(val label: String, val terminal: Boolean, val open: Boolean) {
    NOT_STARTED("未开始", false, true),
    IN_PROGRESS("进行中", false, true),
    LATE("逾期未交", false, true),
    SUBMITTED("已提交", true, false),
    GRADED("已批改", true, false),
    CANCELLED("已取消", true, false);

    companion object {
        /** 未完结的状态。 */
        val OPEN: Set<AssignmentStatus> = entries.filter { it.open }.toSet()

        /** 已结束的状态。 */
        val CLOSED: Set<AssignmentStatus> = entries.filter { it.terminal }.toSet()
    }
}
