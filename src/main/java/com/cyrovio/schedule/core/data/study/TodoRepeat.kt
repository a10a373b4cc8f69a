package com.cyrovio.schedule.core.data.study

// ---------------------------------------------------------------------------
// Domain types
// ---------------------------------------------------------------------------

enum class TodoRepeat(val label: String) {
    /**
     * Each label is the display text for its option.
     */
    ONCE("不重复"),
    DAILY("每天"),
    WEEKDAYS("工作日"),
    WEEKLY("每周"),
    MONTHLY("每月"),
}
