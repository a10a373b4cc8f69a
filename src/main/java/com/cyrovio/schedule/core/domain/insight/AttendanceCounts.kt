/*
 * Holds attendance counts for each of five statuses. total adds all five, attended adds present,
 * late and online, and counted is total without leave. The of function maps each status to its own
 * count.
 */
package com.cyrovio.schedule.core.domain.insight

/** 签到状态计数。 */
data class AttendanceCounts(
    val present: Int,
    val late: Int,
    val absent: Int,
    val leave: Int,
    val online: Int,
) {
    val total: Int get() = present + late + absent + leave + online
    val attended: Int get() = present + late + online
    /** 被统计（排除请假）的记录数。 */
    val counted: Int get() = total - leave

    fun of(status: AttendanceStatus): Int = when (status) {
        AttendanceStatus.PRESENT -> present
        AttendanceStatus.ABSENT -> absent
        AttendanceStatus.LATE -> late
        AttendanceStatus.LEAVE -> leave
        AttendanceStatus.ONLINE -> online
    }
}
