/*
 * Names where an utterance came from, and each value carries a Chinese display label.
 */
package com.cyrovio.schedule.core.domain.voice

/** Source that triggered an utterance. */
enum class VoiceSource(val label: String) {
    Schedule("课表"),
    Assignments("作业"),
    Exams("考试"),
    Briefing("简报"),
    Command("语音指令"),
    Settings("设置试听"),
    System("系统播报")
}
