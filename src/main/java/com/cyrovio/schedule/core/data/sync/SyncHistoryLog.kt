/*
 * Keeps an in-memory history of sync runs, oldest first, capped at capacity. A caller creates a
 * run with start and then moves it on by id with update or scheduleRetry, and both send the change
 * through SyncStateMachine.transition. The log swaps in the returned entry at the same index.
 * Reads from all and filter return newest-first copies, while retryable and dueForRetry keep
 * oldest-first order. When ids repeat, lookups by id find the oldest entry with that id.
 */
package com.cyrovio.schedule.core.data.sync

/** 内存版同步历史日志（线程不安全）。 */
class SyncHistoryLog(private val capacity: Int = 200) {
    /**
     * Oldest entry sits at index 0, and trim removes from there, so with capacity 200 adding the
     * 201st run drops the first.
     */
    private val entries = mutableListOf<SyncHistoryEntry>()

    val size: Int get() = entries.size

    /** 创建一条新运行（自动追加到历史末尾）。 */
    fun start(id: String, direction: SyncDirection, peerLabel: String, deviceId: String, now: Long): SyncHistoryEntry {
        val entry = SyncHistoryEntry(
            id = id,
            direction = direction,
            peerLabel = peerLabel,
            deviceId = deviceId,
            status = SyncRunStatus.Pending,
            startedAt = now,
        )
        // The entry is added before trimming, so with capacity 0 it is removed at once but still
        // returned to the caller.
        entries.add(entry)
        trim()
        return entry
    }

    /** 推进某条运行的状态，遵循状态机。 */
    fun update(
        id: String,
        to: SyncRunStatus,
        now: Long,
        errorClass: SyncErrorClass? = null,
        message: String = "",
        recordsTransferred: Int? = null,
        bytes: Long? = null,
        nextRetryAt: Long? = null,
    ): SyncHistoryEntry? {
        val idx = entries.indexOfFirst { it.id == id }
        // An unknown id returns null and leaves the log unchanged.
        if (idx < 0) return null
        val current = entries[idx]
        // A null recordsTransferred or bytes keeps the entry's current value, but a null
        // nextRetryAt is passed on as null rather than as the entry's existing time.
        val updated = SyncStateMachine.transition(
            entry = current,
            to = to,
            now = now,
            errorClass = errorClass,
            message = message,
            recordsTransferred = recordsTransferred ?: current.recordsTransferred,
            bytes = bytes ?: current.bytes,
            nextRetryAt = nextRetryAt,
        )
        entries[idx] = updated
        return updated
    }

    /**
     * 计划一次重试：把运行转为 Retrying，并按 [policy] 写入下次重试时间。
     * 仅当当前状态允许转换时生效；否则返回 null。
     */
    fun scheduleRetry(
        id: String,
        now: Long,
        policy: RetryPolicy,
        errorClass: SyncErrorClass,
        message: String,
        seed: String = id,
    ): SyncHistoryEntry? {
        val idx = entries.indexOfFirst { it.id == id }
        if (idx < 0) return null
        val current = entries[idx]
        // This check comes first, so a disallowed transition returns null before the policy is
        // asked for a delay.
        if (!SyncStateMachine.canTransition(current.status, SyncRunStatus.Retrying)) return null
        // The delay depends on the attempts so far and a seed that defaults to the run id; for
        // example, now 1000 and a delay of 500 give nextRetryAt 1500.
        val delay = policy.delayFor(current.attempt, seed)
        val updated = SyncStateMachine.transition(
            entry = current,
            to = SyncRunStatus.Retrying,
            now = now,
            errorClass = errorClass,
            message = message,
            nextRetryAt = now + delay,
        )
        entries[idx] = updated
        return updated
    }

    /** 直接追加一条历史记录。 */
    fun append(entry: SyncHistoryEntry) {
        entries.add(entry)
        trim()
    }

    fun get(id: String): SyncHistoryEntry? = entries.firstOrNull { it.id == id }

    /** 最近优先的全部记录。 */
    fun all(): List<SyncHistoryEntry> = entries.asReversed().toList()

    fun filter(filter: SyncHistoryFilter): List<SyncHistoryEntry> {
        // Empty sets and blank strings switch their test off. The keyword is trimmed and matched
        // case-insensitively as a substring of the peer label, message or id.
        return entries.asReversed().filter { e ->
            (filter.directions.isEmpty() || e.direction in filter.directions) &&
                (filter.statuses.isEmpty() || e.status in filter.statuses) &&
                (!filter.onlyRetryable || e.retryable) &&
                (filter.deviceId.isBlank() || e.deviceId == filter.deviceId) &&
                (filter.keyword.isBlank() || run {
                    val k = filter.keyword.trim()
                    e.peerLabel.contains(k, ignoreCase = true) ||
                        e.message.contains(k, ignoreCase = true) ||
                        e.id.contains(k, ignoreCase = true)
                })
        }
    }

    /** 可重试清单：Failed 或 Retrying 且 retryable==true。 */
    fun retryable(): List<SyncHistoryEntry> =
        entries.filter { it.retryable && (it.status == SyncRunStatus.Failed || it.status == SyncRunStatus.Retrying) }

    /** 已到重试时刻的 Retrying 运行。 */
    fun dueForRetry(now: Long): List<SyncHistoryEntry> =
        entries.filter { it.status == SyncRunStatus.Retrying && (it.nextRetryAt?.let { at -> at <= now } ?: false) }

    fun stats(): SyncHistoryStats {
        var succeeded = 0
        var failed = 0
        var running = 0
        var retryable = 0
        var totalBytes = 0L
        var totalRecords = 0
        val byDirection = mutableMapOf<SyncDirection, Int>()
        for (e in entries) {
            byDirection[e.direction] = (byDirection[e.direction] ?: 0) + 1
            // PartiallySucceeded counts as failed, and other statuses count as running only when
            // not terminal, so any other terminal status shows up only in total. byDirection gets
            // keys only for directions that occur.
            when (e.status) {
                SyncRunStatus.Succeeded -> succeeded++
                SyncRunStatus.Failed, SyncRunStatus.PartiallySucceeded -> failed++
                else -> if (!e.status.terminal) running++
            }
            if (e.retryable) retryable++
            totalBytes += e.bytes
            totalRecords += e.recordsTransferred
        }
        return SyncHistoryStats(
            total = entries.size,
            succeeded = succeeded,
            failed = failed,
            running = running,
            retryable = retryable,
            totalBytes = totalBytes,
            totalRecords = totalRecords,
            byDirection = byDirection,
        )
    }

    fun clear() = entries.clear()

    private fun trim() {
        // Removing at index 0 discards the oldest runs first.
        while (entries.size > capacity) entries.removeAt(0)
    }
}
