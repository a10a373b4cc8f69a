/*
 * Enumerates eight voice-related screens, each pairing a display title with a landmark string.
 */
package com.cyrovio.schedule.core.domain.voice

/** 语音相关页面，每个页面带有标题与地标。 */
enum class VoicePage(val title: String, val landmark: String) {
    VoiceHome("语音朗读", "朗读预览"),
    VoiceSettings("语音设置", "设置表单"),
    Briefing("今日简报", "简报卡"),
    CommandHelp("命令帮助", "命令表"),
    Schedule("课表", "课程列表"),
    Assignments("作业", "作业列表"),
    Exams("考试", "考试列表"),
    Home("首页", "今日概览")
}
