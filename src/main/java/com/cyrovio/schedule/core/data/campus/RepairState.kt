/*
 * Declares repair states with Chinese labels, active ones first; RepairTicket.open excludes the
 * last three.
 */
package com.cyrovio.schedule.core.data.campus

/** 维修状态；COMPLETED / REJECTED / CANCELLED 为结束状态。 */
enum class RepairState(val label: String) {
    SUBMITTED("已提交"),
    ACCEPTED("已受理"),
    SCHEDULED("已预约"),
    IN_PROGRESS("维修中"),
    COMPLETED("已完成"),
    REJECTED("已驳回"),
    CANCELLED("已取消"),
}
