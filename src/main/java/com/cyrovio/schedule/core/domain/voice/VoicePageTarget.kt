/*
 * Lists eight navigation targets, each carrying a short display label.
 */
package com.cyrovio.schedule.core.domain.voice

/** 页面跳转目标。 */
enum class VoicePageTarget(val label: String) {
    Home("首页"), Schedule("课表"), Assignments("作业"),
    Exams("考试"), Briefing("简报"),
    VoiceHome("语音朗读"), VoiceSettings("语音设置"), CommandHelp("命令帮助")
}
