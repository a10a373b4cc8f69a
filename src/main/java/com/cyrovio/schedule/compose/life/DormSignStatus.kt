/*
 * Lists the sign-in statuses, each with a display label.
 */
package com.cyrovio.schedule.compose.life

/** 签到状态 */
enum class DormSignStatus(val label: String) {
    SIGNED("已签到"),
    MAKE_UP("补签"),
    MISSING("缺卡"),
    EARLY("早签"),
    LATE("晚归")
}
