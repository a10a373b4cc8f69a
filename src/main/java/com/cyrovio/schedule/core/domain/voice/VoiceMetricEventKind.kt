/*
 * Lists the kinds of interaction a metric event can record, each with a Chinese label for display.
 */
package com.cyrovio.schedule.core.domain.voice

/** 事件类型：描述这次交互"做了什么"。 */
enum class VoiceMetricEventKind(val label: String) {
    SessionStarted("开始朗读"),
    SessionFinished("结束朗读"),
    SegmentSpoken("读完一段"),
    SegmentSkipped("跳过一段"),
    Paused("暂停"),
    Resumed("继续"),
    Interrupted("插播"),
    Restored("恢复"),
    CommandParsed("解析指令"),
    BriefingGenerated("生成简报")
}
