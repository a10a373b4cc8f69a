package com.cyrovio.schedule.core.data.xxt

/**
 * Normalized homework submission state.
 * 作业提交状态规范化。
 */
enum class XxtWorkStatus(val label: String) {
    /**
     * toMap stores name, so renaming a constant changes saved JSON.
     */
    NOT_STARTED("未交"),
    SUBMITTED("已交"),
    GRADED("已批阅"),
    EXPIRED("已过期"),
    UNKNOWN("未知"),
}
