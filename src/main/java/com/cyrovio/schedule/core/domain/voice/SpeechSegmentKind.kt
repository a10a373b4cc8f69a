/*
 * Lists semantic segment kinds, each carrying a Chinese label string.
 */
package com.cyrovio.schedule.core.domain.voice

/** 片段语义类型。 */
enum class SpeechSegmentKind(val label: String) {
    Heading("标题"),
    Fact("事实"),
    Detail("细节"),
    Time("时间"),
    Location("地点"),
    Teacher("老师"),
    Warning("提醒"),
    Count("数量"),
    Closing("收尾")
}
