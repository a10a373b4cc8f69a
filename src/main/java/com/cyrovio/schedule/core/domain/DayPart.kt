/*
 * Four day parts, ordered from morning to evening, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.domain

/**
 * 一天分成的四个时段。
 */
enum class DayPart {
    MORNING, NOON, AFTERNOON, EVENING;

    val label: String
        get() = when (this) {
            MORNING -> "上午"
            NOON -> "中午"
            AFTERNOON -> "下午"
            EVENING -> "晚上"
        }
}
