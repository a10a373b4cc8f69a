/*
 * Carries one shared free slot found for several participants, with its score, reasons and
 * location; durationLabel turns the minutes and period range into a display string.
 */
package com.cyrovio.schedule.core.data.social

/** 找搭子:多人交集时段结果(可读时段,带时长与推荐原因)。 */
data class StudyPlan(
    val weekday: Int,            // 星期几
    val dayLabel: String,        // 「周 N」
    val startPeriod: Int,        // 开始节次
    val endPeriod: Int,          // 结束节次
    val minutes: Int,            // 在一起可用的时长(分钟)
    val participantIds: List<String>,
    val participantNames: List<String>,
    val location: String,        // 建议地点
    val score: Int,              // 综合得分
    val reasons: List<String>,   // 这段时间合适的原因
    val timeLabel: String,       // 「周二 第 1–2 节」
) {
    val durationLabel: String get() {
        val h = minutes / 60
        val m = minutes % 60
        // h == 0 is tested first, so 0 minutes gives "0 分钟"; 90 minutes gives "1 小时 30 分" and 120
        // gives "2 小时".
        val t = when {
            h == 0 -> "$m 分钟"
            m == 0 -> "$h 小时"
            else -> "$h 小时 $m 分"
        }
        return "$t（第 $startPeriod–$endPeriod 节）"
    }
}
