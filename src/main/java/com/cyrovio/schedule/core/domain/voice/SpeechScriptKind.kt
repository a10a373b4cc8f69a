/*
 * Lists script categories, each paired with a Chinese display label.
 */
package com.cyrovio.schedule.core.domain.voice

/** 脚本类型 */
enum class SpeechScriptKind(val label: String) {
    Schedule("课表"),
    Assignments("作业"),
    Exams("考试"),
    Briefing("简报"),
    Mixed("混合"),
    Custom("自定义"),
}
