/*
 * Enumerates the kinds of read-aloud queue events, each with a fixed Chinese label for display.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 朗读队列事件的种类，[label] 为显示用的中文名。
 */
enum class QueueEventKind(val label: String) {
    Enqueued("入队"),
    Started("开始"),
    Paused("暂停"),
    Resumed("继续"),
    Finished("读完"),
    Skipped("跳过"),
    Repeated("重播"),
    Previous("上一段"),
    Interrupted("插播"),
    Restored("恢复"),
    Stopped("停止"),
    Cleared("清空"),
    Dropped("挤出"),
    Rejected("拒绝"),
}
