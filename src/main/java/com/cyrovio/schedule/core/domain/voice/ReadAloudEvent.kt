package com.cyrovio.schedule.core.domain.voice

/** 朗读队列的事件记录。 */
data class ReadAloudEvent(
    val sequence: Int,
    val kind: QueueEventKind,
    val itemId: String?,
    val atMillis: Long,
    val detail: String = "",
)
