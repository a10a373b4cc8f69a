package com.cyrovio.schedule.core.data.study

/** 学习事项优先级，[level] 越大越急。 */
enum class StudyPriority(val level: Int, val label: String) {
    LOW(0, "低"),
    NORMAL(1, "普通"),
    HIGH(2, "高"),
    CRITICAL(3, "紧急");

    /** 高及以上。 */
    val isHigh: Boolean get() = level >= HIGH.level

    /** 升 [steps] 档，封顶 [CRITICAL]。 */
    fun escalateBy(steps: Int): StudyPriority =
        entries[(level + steps).coerceIn(0, entries.size - 1)]
}
