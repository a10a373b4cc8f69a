package com.cyrovio.schedule.core.domain.voice

enum class CommandCategory(val title: String, val description: String) {
    Read("", "把课表、作业、考试、简报念出来"),
    Playback("", ""),
    Speed("", ""),
    Search("", ""),
    Navigation("", "直接打开对应页面"),
    Help("", "查看可用说法"),
}
