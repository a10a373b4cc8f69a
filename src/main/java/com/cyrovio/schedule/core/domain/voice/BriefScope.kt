package com.cyrovio.schedule.core.domain.voice

/** 简报作用域：今天安排 或 明天安排。 */
enum class BriefScope(val label: String) {
    /**
     * label holds the Chinese display word for each scope.
     */
    Today("今日"),
    Tomorrow("明日")
}
