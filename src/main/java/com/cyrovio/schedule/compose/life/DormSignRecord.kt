/*
 * Holds one sign-in record and derives its month and an abnormal flag from it.
 */
package com.cyrovio.schedule.compose.life

/** 一条签到记录 */
data class DormSignRecord(
    /** 签到日期(yyyy-MM-dd) */
    val date: String,
    val status: DormSignStatus,
    /** 签到时间 */
    val time: String = "",
    /** 是否可补签 */
    val canMakeUp: Boolean = false,
    val note: String = ""
) {
    /**
     * Takes the first seven characters of date, and returns shorter strings whole.
     */
    val month: String get() = date.take(7) // yyyy-MM
    /**
     * True for MISSING, EARLY or LATE, while SIGNED and MAKE_UP count as normal.
     */
    val abnormal: Boolean get() = status == DormSignStatus.MISSING ||
        status == DormSignStatus.EARLY || status == DormSignStatus.LATE
}
