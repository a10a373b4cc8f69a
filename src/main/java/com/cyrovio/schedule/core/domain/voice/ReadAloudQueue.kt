package com.cyrovio.schedule.core.domain.voice

/**
 * Builds a queue already loaded with the given scripts, merged into one.
 */
fun readAloudQueueOf(
    scripts: List<SpeechScript>,
    capacity: Int = 128,
    autoResume: Boolean = true,
    clock: () -> Long = { System.currentTimeMillis() },
    onEvent: (ReadAloudEvent) -> Unit = {}
): ReadAloudQueue = ReadAloudQueue(
    capacity = capacity,
    autoResume = autoResume,
    clock = clock,
    onEvent = onEvent
).also { queue ->
    val merged = SpeechScriptMerger.merge(scripts, "连续朗读")
    // Merging happens before queueing, so every item shares the merged title and the Schedule
    // source.
    queue.enqueueAll(
        merged.segments.map { segment ->
            ReadAloudItem.fromSegment(
                segment = segment,
                source = VoiceSource.Schedule,
                title = merged.title
            )
        }
    )
}

/**
 * 1-based position of the current item: with 2 completed it returns 3; null when nothing is
 * current.
 */
fun ReadAloudSnapshot.currentOrdinal(): Int? = if (current != null) completedCount + 1 else null

val ReadAloudSnapshot.isCompleted: Boolean get() = status == ReadAloudStatus.Completed && current == null && pending.isEmpty()
