/*
 * Lists signup states, each constant carrying its Chinese label for display.
 */
package com.cyrovio.schedule.core.data.campus

enum class SignupState(val label: String) {
    SIGNED("已报名"),
    WAITLIST("候补中"),
    CHECKED_IN("已签到"),
    CANCELLED("已取消"),
    MISSED("缺席"),
}
