/*
 * Keeps the state of a read-aloud session without producing sound: one current item, a pending
 * list ordered by priority, completed and skipped history, and a saved state that lets an
 * interruption be undone. Every state change reports through emit, which numbers each event, keeps
 * the last 200 and passes each one to onEvent synchronously. The host reads snapshot(), speaks the
 * current item, then calls next or skip. interrupt can stack urgent items, and advance restores
 * the cut-off item once all of them are read. readAloudQueueOf fills a queue but leaves it Idle
 * until play is called.
 */
package com.cyrovio.schedule.core.domain.voice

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
    // Items go through enqueue, so capacity and priority ordering apply, and onEvent already
    // receives Enqueued, Dropped or Rejected events while the factory runs.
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
 * One-based position that counts only completed items, so skipped ones do not raise it; for
 * example, 3 completed items plus a current one give 4.
 */
fun ReadAloudSnapshot.currentOrdinal(): Int? = if (current != null) completedCount + 1 else null

val ReadAloudSnapshot.isCompleted: Boolean get() = status == ReadAloudStatus.Completed && current == null && pending.isEmpty()

/**
 * 朗读队列：当前项 + 待读项（按优先级排队）+ 已读 / 已跳过，以及插播后的续读。
 * 不发声，只记录状态；宿主按 [ReadAloudSnapshot.current] 去朗读，读完调 [next]。
 */
class ReadAloudQueue(
    private val capacity: Int = 128,
    private val autoResume: Boolean = true,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onEvent: (ReadAloudEvent) -> Unit = {},
) {
    private var status = ReadAloudStatus.Idle
    private var current: ReadAloudItem? = null
    private val pending = ArrayList<ReadAloudItem>()
    private val completed = ArrayList<ReadAloudItem>()
    private val skipped = ArrayList<ReadAloudItem>()
    private val events = ArrayList<ReadAloudEvent>()
    private var saved: InterruptedState? = null
    private var interruptedCount = 0
    private var sequence = 0

    private fun emit(kind: QueueEventKind, itemId: String?, detail: String = "") {
        // The pre-increment makes the first event number 1, and numbers keep rising after old
        // events are trimmed.
        val event = ReadAloudEvent(++sequence, kind, itemId, clock(), detail)
        events += event
        if (events.size > 200) events.removeAt(0)
        onEvent(event)
    }

    fun enqueue(item: ReadAloudItem): EnqueueOutcome {
        // Interrupt-priority items bypass the capacity check and are always accepted, and the
        // item's title becomes the interruption reason.
        if (item.priority == ReadAloudPriority.Interrupt) {
            interrupt(item, item.title)
            return EnqueueOutcome(true, item.id)
        }
        var evicted: String? = null
        // Capacity counts the current item plus pending ones, but not items held in a saved
        // interruption; a capacity of zero or less sends every non-interrupt item here.
        if (pending.size + (if (current == null) 0 else 1) >= capacity) {
            // Full: the lowest-priority, latest pending item gives way to a more urgent one.
            val worst = pending.maxOfOrNull { it.priority.rank } ?: -1
            // A lower rank is more urgent, and the victim must be strictly less urgent than the
            // newcomer: with pending ranks [1, 2, 2], a rank-1 newcomer drops the last rank-2
            // item, while a rank-2 newcomer is rejected. An empty pending list gives worst -1,
            // which always rejects.
            val victim = pending.lastOrNull { it.priority.rank == worst && worst > item.priority.rank }
            if (victim == null) {
                emit(QueueEventKind.Rejected, item.id, "队列已满")
                return EnqueueOutcome(false, item.id, reason = "队列已满")
            }
            pending.remove(victim)
            evicted = victim.id
            emit(QueueEventKind.Dropped, victim.id)
        }
        // The item goes before the first strictly less urgent one, so equal ranks stay first in,
        // first out; ranks [0, 1, 1, 2] plus a new rank-1 item put it at index 3.
        val at = pending.indexOfFirst { it.priority.rank > item.priority.rank }
        if (at < 0) pending += item else pending.add(at, item)
        emit(QueueEventKind.Enqueued, item.id)
        return EnqueueOutcome(true, item.id, evicted)
    }

    fun enqueueAll(items: List<ReadAloudItem>): BulkEnqueueOutcome {
        // Items are enqueued in order, so a later item in the same batch can evict an earlier one.
        val outcomes = items.map { enqueue(it) }
        return BulkEnqueueOutcome(
            acceptedCount = outcomes.count { it.accepted },
            rejectedCount = outcomes.count { it.rejected },
            evictedIds = outcomes.mapNotNull { it.evictedId },
        )
    }

    fun play() {
        when (status) {
            ReadAloudStatus.Paused -> resume()
            ReadAloudStatus.Playing, ReadAloudStatus.Interrupted -> Unit
            else -> {
                // With nothing to read, this returns without changing status, so Idle or Completed
                // stays as it was.
                if (current == null) current = pending.removeFirstOrNull() ?: return
                status = ReadAloudStatus.Playing
                emit(QueueEventKind.Started, current?.id)
            }
        }
    }

    fun pause() {
        if (status != ReadAloudStatus.Playing && status != ReadAloudStatus.Interrupted) return
        status = ReadAloudStatus.Paused
        emit(QueueEventKind.Paused, current?.id)
    }

    fun resume() {
        if (status != ReadAloudStatus.Paused) return
        // A saved interruption means a pause taken during one resumes as Interrupted rather than
        // Playing.
        status = if (saved != null) ReadAloudStatus.Interrupted else ReadAloudStatus.Playing
        emit(QueueEventKind.Resumed, current?.id)
    }

    /** 当前项读完：记入已读并前进到下一项。 */
    fun next() = advance(finished = true)

    /** 跳过当前项。 */
    fun skip() = advance(finished = false)

    private fun advance(finished: Boolean) {
        // With nothing current, nothing is recorded and this only tries to start playback.
        val done = current ?: return play()
        if (finished) completed += done else skipped += done
        emit(if (finished) QueueEventKind.Finished else QueueEventKind.Skipped, done.id)
        current = null
        val back = saved
        // The restore waits until every interrupting item has been read, which is when the pending
        // list of interrupt items is empty.
        if (back != null && pending.isEmpty()) {
            // The interruption is over: the item that was cut off and its queue come back.
            saved = null
            current = back.current
            pending.addAll(back.pending)
            // The restored item gets a Restored event rather than Started, and with autoResume off
            // the queue waits in Paused.
            status = if (autoResume) ReadAloudStatus.Playing else ReadAloudStatus.Paused
            emit(QueueEventKind.Restored, current?.id, back.reason)
            if (current == null) advanceFromPending()
            return
        }
        advanceFromPending()
    }

    private fun advanceFromPending() {
        current = pending.removeFirstOrNull()
        // Running out of items marks Completed from any status, Paused included, and emits no
        // event. While Paused, the next item becomes current silently; while Interrupted, the
        // status is kept.
        if (current == null) {
            status = ReadAloudStatus.Completed
        } else if (status != ReadAloudStatus.Paused) {
            if (status != ReadAloudStatus.Interrupted) status = ReadAloudStatus.Playing
            emit(QueueEventKind.Started, current?.id)
        }
    }

    fun previous() {
        // Only completed items can be stepped back to; skipped ones are not revisited.
        val back = completed.removeLastOrNull() ?: return
        current?.let { pending.add(0, it) }
        current = back
        if (status == ReadAloudStatus.Completed || status == ReadAloudStatus.Idle) status = ReadAloudStatus.Playing
        emit(QueueEventKind.Previous, back.id)
    }

    fun repeat() {
        // With nothing current, the last completed item leaves completed so it is not counted
        // twice when it is read again.
        val item = current ?: completed.lastOrNull()?.also { completed.removeAt(completed.lastIndex) } ?: return
        current = item.repeated()
        if (status == ReadAloudStatus.Completed || status == ReadAloudStatus.Idle) status = ReadAloudStatus.Playing
        emit(QueueEventKind.Repeated, item.id)
    }

    /** 插播：保存当前项与待读项，先读 [item]。 */
    fun interrupt(item: ReadAloudItem, reason: String = ""): InterruptedState {
        // Only the first interruption saves and clears the queue, so its reason is the one that
        // Restored later carries.
        val state = saved ?: InterruptedState(current, pending.toList(), reason).also {
            saved = it
            pending.clear()
        }
        // A second interruption before the first is over waits right after the one being read.
        if (state.current !== current) current?.let { pending.add(0, it) }
        current = item
        status = ReadAloudStatus.Interrupted
        // Every call is counted, nested ones included, and neither stop nor clear resets the
        // count.
        interruptedCount++
        emit(QueueEventKind.Interrupted, item.id, reason)
        return state
    }

    /** 跳到指定项（[ReadAloudItem.segmentId]）开始读，之前的项算作跳过。 */
    fun jumpTo(segmentId: String) {
        val index = pending.indexOfFirst { it.segmentId == segmentId }
        // Matching the current item only calls play, which resumes a pause or starts an idle
        // queue.
        if (current?.segmentId == segmentId) return play()
        if (index < 0) return
        current?.let { skipped += it; emit(QueueEventKind.Skipped, it.id) }
        // The member repeat takes no arguments, so this is the standard library loop. The bypassed
        // items move to skipped without Skipped events.
        repeat(index) { skipped += pending.removeAt(0) }
        current = pending.removeAt(0)
        status = ReadAloudStatus.Playing
        emit(QueueEventKind.Started, current?.id)
    }

    // Completed and skipped history, the interruption count and the event log survive a stop.
    fun stop() {
        current = null
        pending.clear()
        saved = null
        status = ReadAloudStatus.Idle
        emit(QueueEventKind.Stopped, null)
    }

    fun clear() {
        stop()
        completed.clear()
        skipped.clear()
        emit(QueueEventKind.Cleared, null)
    }

    fun apply(directive: PlaybackDirective) {
        when (directive) {
            PlaybackDirective.Play -> play()
            PlaybackDirective.Pause -> pause()
            // When the queue is not paused this falls back to play, so it can also start an idle
            // queue.
            PlaybackDirective.Resume -> if (status == ReadAloudStatus.Paused) resume() else play()
            PlaybackDirective.Stop -> stop()
            // Next maps to skip, so the current item lands in skipped rather than completed.
            PlaybackDirective.Next -> skip()
            PlaybackDirective.Previous -> previous()
            PlaybackDirective.Repeat -> repeat()
            PlaybackDirective.Mute, PlaybackDirective.Unmute -> Unit
        }
    }

    fun snapshot(): ReadAloudSnapshot {
        // Skipped items and saved interruption items are left out: 2 completed, 1 current and 1
        // pending give a total of 4 and progress 0.5.
        val total = completed.size + (if (current == null) 0 else 1) + pending.size
        val remaining = (current?.durationMs ?: 0L) + pending.sumOf { it.durationMs }
        return ReadAloudSnapshot(
            status = status,
            current = current,
            pending = pending.toList(),
            completed = completed.toList(),
            skipped = skipped.toList(),
            interruptedCount = interruptedCount,
            elapsedMs = completed.sumOf { it.durationMs },
            totalCount = total,
            completedCount = completed.size,
            progress = if (total == 0) 0f else completed.size.toFloat() / total,
            remainingMs = remaining,
            events = events.toList(),
        )
    }
}
