/*
 * Enumerates the kinds of value a CommandSlot can hold, each with a Chinese label.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 指令槽位类型。
 *
 * @property label 中文标签。
 */
enum class CommandSlotType(val label: String) {
    Day("日期"),
    Weekday("星期"),
    Week("周次"),
    Course("课程"),
    Speed("语速"),
    Query("搜索词"),
    Page("页面"),
    Playback("播放动作"),
}
