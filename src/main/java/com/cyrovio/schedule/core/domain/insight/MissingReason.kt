/*
 * Reasons a course is kept out of GPA, each with a display label.
 */
package com.cyrovio.schedule.core.domain.insight

enum class MissingReason(val label: String) {
    NO_SCORE("无成绩"),
    INVALID_SCORE("成绩超出 0-100"),
    INVALID_CREDITS("学分无效"),
    INVALID_GRADE_POINT("绩点超出 0-5")
}
