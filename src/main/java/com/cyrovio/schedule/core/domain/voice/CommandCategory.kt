/*
 * Groups voice commands into categories, each carrying a display title and description.
 */
package com.cyrovio.schedule.core.domain.voice

enum class CommandCategory(val title: String, val description: String) {
    Read("朗读", "把课表、作业、考试、简报念出来"),
    Playback("播放控制", "暂停、继续、重读、跳过"),
    Speed("语速", "调快、调慢或设成几倍"),
    Search("查找", "问某门课在哪、什么时候上"),
    Navigation("打开页面", "直接打开对应页面"),
    Help("帮助", "查看可用说法"),
}
