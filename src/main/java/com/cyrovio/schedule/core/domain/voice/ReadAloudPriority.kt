/*
 * Each level pairs a numeric rank, 0 through 3, with its display label.
 */
package com.cyrovio.schedule.core.domain.voice

/** 朗读优先级及其显示标签。 */
enum class ReadAloudPriority(val rank: Int, val label: String) {
    Interrupt(0, "插播"),
    Urgent(1, "紧急"),
    Normal(2, "普通"),
    Background(3, "后台"),
}
