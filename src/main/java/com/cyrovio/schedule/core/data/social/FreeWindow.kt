/*
 * Describes one shared free window on a weekday: its period range, length, time label and quality.
 */
package com.cyrovio.schedule.core.data.social

// ── 同框空档 ──────────────────────────────────────────────────────────────
data class FreeWindow(
    val weekday: Int,
    val startPeriod: Int,   // 第 start 节
    val endPeriod: Int,     // 第 end 节
    val periods: Int,
    val minutes: Int,
    val timeLabel: String,
    val quality: WindowQuality,
    val dayLabel: String,
) {
    /**
     * For start 3 and end 4, yields 第 3–4 节.
     */
    val spanLabel: String get() = "第 $startPeriod–$endPeriod 节"
}
