/*
 * Labels time-window categories, each carrying a score bonus.
 */
package com.cyrovio.schedule.core.data.social

/** 有效时段的类别及其加分：黄金时段 > 正常时段 > 晚间时段 > 早八时段。 */
enum class WindowQuality(val label: String, val bonus: Int) {
    PRIME("黄金时段", 18),
    GOOD("正常时段", 6),
    EARLY("早八时段", 0),
    /**
     * A bonus of 2 puts LATE above EARLY, even though EARLY is declared first.
     */
    LATE("晚间时段", 2),
}
