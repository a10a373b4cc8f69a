/*
 * Lists the queue's lifecycle states, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.domain.voice

enum class ReadAloudStatus(val label: String) {
    Idle("空闲"),
    Playing("播放中"),
    Paused("已暂停"),
    Interrupted("插播中"),
    Completed("已完成")
}
