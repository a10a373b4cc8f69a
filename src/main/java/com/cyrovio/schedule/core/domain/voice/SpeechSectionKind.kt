/*
 * Lists section kinds, each carrying a Chinese label string.
 */
package com.cyrovio.schedule.core.domain.voice

/** 章节类型。 */
enum class SpeechSectionKind(val label: String) {
    Opening("开场"),
    Course("课程"),
    Assignment("作业"),
    Exam("考试"),
    Highlight("重点"),
    Summary("小结"),
    Closing("收尾")
}
