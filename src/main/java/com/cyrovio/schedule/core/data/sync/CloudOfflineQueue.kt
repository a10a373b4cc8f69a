/*
 * Keeps pending cloud operations in one list in arrival order. enqueue trims the oldest entries,
 * due skips those still backing off, and fail either reschedules an entry in place through the
 * retry policy or drops it.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 云同步离线队列。按入队顺序保存待执行的操作，超过容量时丢弃最旧的项，
 * 失败的操作按重试策略退避，策略不再允许重试时移出队列。
 */
class CloudOfflineQueue(private val capacity: Int = 64) {

    private val operations = mutableListOf<CloudOperation>()

    /** 入队。超过容量时丢弃最旧的待处理项，保留最近的用户意图。 */
    fun enqueue(operation: CloudOperation): CloudOperation {
        operations += operation
        // With capacity 64 and 64 items queued, the 65th enqueue evicts index 0, the oldest.
        while (operations.size > capacity) {
            operations.removeAt(0)
        }
        return operation
    }

    /** 当前可被执行的（未处于退避窗口）操作，按入队时间升序。 */
    fun due(now: Long): List<CloudOperation> = operations.filterNot { it.pendingUntil(now) }

    /** 全部操作的副本，最近入队的在前。 */
    fun all(): List<CloudOperation> = operations.reversed()

    /**
     * Returns the earliest match if ids repeat, whereas complete removes every match.
     */
    fun get(id: String): CloudOperation? = operations.firstOrNull { it.id == id }

    /** 成功后出队。返回是否真的删除了一项。 */
    fun complete(id: String): Boolean = operations.removeAll { it.id == id }

    /**
     * 记录一次失败。策略仍允许重试时增加尝试次数、按策略计算下次尝试时间
     * 并记下错误类别；否则把该操作移出队列并返回 null。
     */
    fun fail(
        id: String,
        now: Long,
        policy: RetryPolicy,
        errorClass: SyncErrorClass,
        seed: String = id
    ): CloudOperation? {
        val index = operations.indexOfFirst { it.id == id }
        if (index < 0) return null
        val current = operations[index]
        // The count includes this failure, so a fresh operation is checked as attempt 1.
        val attempts = current.attempts + 1
        if (!policy.canRetry(attempts)) {
            operations.removeAt(index)
            return null
        }
        val updated = current.copy(
            attempts = attempts,
            nextAttemptAt = now + policy.delayFor(attempts, seed),
            lastError = errorClass
        )
        // Replacing at the same index keeps the entry's place, so due still lists it in arrival
        // order.
        operations[index] = updated
        return updated
    }

    fun pendingBytes(): Long = operations.sumOf { it.payloadBytes }

    val size: Int
        get() = operations.size

    fun isEmpty(): Boolean = operations.isEmpty()

    fun clear() {
        operations.clear()
    }
}
