/*
 * Holds a copy of the queue's state at one moment, as built by ReadAloudQueue.snapshot. Its
 * helpers recompute their results from the stored fields on each access.
 */
package com.cyrovio.schedule.core.domain.voice

data class ReadAloudSnapshot(
    val status: ReadAloudStatus,
    val current: ReadAloudItem?,
    val pending: List<ReadAloudItem>,
    val completed: List<ReadAloudItem>,
    val skipped: List<ReadAloudItem>,
    val interruptedCount: Int,
    val elapsedMs: Long,
    val totalCount: Int,
    val completedCount: Int,
    val progress: Float,
    val remainingMs: Long,
    val events: List<ReadAloudEvent>
) {
    val skippedIds: List<String> get() = skipped.map { it.id }

    val currentIndex: Int? get() = current?.let { completedCount + 1 }

    val hasNext: Boolean get() = pending.isNotEmpty()

    /**
     * Unlike isCompleted, this is also true for an idle queue with nothing current or pending,
     * such as after stop.
     */
    val isFinished: Boolean get() = status == ReadAloudStatus.Completed || (status == ReadAloudStatus.Idle && current == null && pending.isEmpty())

    val next: ReadAloudItem? get() = pending.firstOrNull()

    /**
     * Skipped items are excluded, so for queue-built snapshots this equals elapsedMs plus
     * remainingMs.
     */
    val totalDurationMs: Long get() = completed.sumOf { it.durationMs } + (current?.durationMs ?: 0L) + pending.sumOf { it.durationMs }
}
