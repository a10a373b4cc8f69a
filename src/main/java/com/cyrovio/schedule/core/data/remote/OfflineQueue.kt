/*
 * Holds offline requests in enqueue order, deduplicates them by idempotency key, caps the queue
 * size and replays due requests through a caller-supplied sender. Each operation is stored
 * immutably and replaced by a copy whenever its state changes. enqueue adds entries. complete,
 * fail, cancel and retry move them between states. replay calls the sender and then routes each
 * outcome into complete or fail. purgeTerminal and remove free capacity and release keys.
 */
package com.cyrovio.schedule.core.data.remote

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.pow

/**
 * 离线操作队列：指数退避重试 + 幂等键 + 稳定有序回放 + 容量保护。
 *
 * 操作按入队顺序存储（LinkedHashMap），回放按此顺序进行。
 */
class OfflineQueue(
    val maxAttempts: Int = 5,
    val initialBackoffMs: Long = 2_000L,
    val backoffMultiplier: Double = 2.0,
    val maxBackoffMs: Long = 5 * 60_000L,
    val maxSize: Int = 200
) {
    /**
     * Keyed by operation id; overwriting an existing key with a copy keeps its original position,
     * so iteration stays in enqueue order across state changes.
     */
    private val operations = LinkedHashMap<String, OfflineOperation>()
    /**
     * Maps each idempotency key to the id of the operation that owns it, so duplicate enqueues
     * resolve to the stored operation.
     */
    private val byIdempotencyKey = ConcurrentHashMap<String, String>()
    /**
     * Produces ids op-1, op-2 and so on; ids are never reused, even after removal.
     */
    private val idSeq = AtomicLong()

    /** 所有操作（含终态）。 */
    fun all(): List<OfflineOperation> = operations.values.toList()

    /** 待处理（未终态）操作。 */
    fun pending(): List<OfflineOperation> = operations.values.filter { !it.terminal }

    /** 按类型筛选。 */
    fun ofKind(kind: OperationKind): List<OfflineOperation> = operations.values.filter { it.kind == kind }

    /** 按标签筛选。 */
    fun ofTag(tag: String): List<OfflineOperation> = operations.values.filter { tag in it.tags }

    /** 按 id 查找。 */
    fun find(id: String): OfflineOperation? = operations[id]

    /**
     * Counts terminal operations too, which is the figure the capacity check compares against
     * maxSize.
     */
    val size: Int get() = operations.size

    /**
     * 入队操作；若 [idempotencyKey] 已存在返回既有操作；超过容量先剔除最老的终态操作。
     *
     * @param dependsOn 必须先完成的 id 列表（原子性/有序性），默认无依赖
     * @param tags 标签集（用于 [ofTag] 筛选与统计），默认空集
     * @param now 入队时间戳（可注入便于测试）
     */
    fun enqueue(
        kind: OperationKind = OperationKind.Other,
        method: String = "POST",
        path: String = "",
        body: String = "",
        headers: Map<String, String> = emptyMap(),
        idempotencyKey: String = "",
        dependsOn: List<String> = emptyList(),
        tags: Set<String> = emptySet(),
        now: Long = System.currentTimeMillis()
    ): OfflineOperation {
        // A blank key is derived from path, body hash and timestamp, so two identical blank-key
        // calls in the same millisecond collapse into one operation.
        val key = idempotencyKey.ifBlank { "auto:$path:${body.hashCode()}:$now" }
        // Returns the existing operation whatever its state, including Done or Dead, and skips the
        // capacity check.
        byIdempotencyKey[key]?.let { existingId -> operations[existingId]?.let { return it } }

        // 容量保护：剔除最老的终态操作，没有终态操作时剔除最老的操作
        if (operations.size >= maxSize) {
            // With maxSize 200 and 200 stored entries, the earliest terminal entry is dropped; if
            // none is terminal, the earliest entry overall is dropped even if still pending.
            val oldest = operations.values
                .filter { it.terminal }
                .firstOrNull() // 已按 LinkedHashMap 插入序
                ?: operations.values.firstOrNull()
            oldest?.let { remove(it.id) }
        }

        val op = OfflineOperation(
            id = "op-${idSeq.incrementAndGet()}",
            kind = kind,
            method = method.uppercase(),
            path = path,
            body = body,
            headers = headers,
            idempotencyKey = key,
            createdAt = now,
            nextAttemptAt = now,
            state = OperationState.Pending,
            dependsOn = dependsOn,
            tags = tags
        )
        operations[op.id] = op
        byIdempotencyKey[key] = op.id
        return op
    }

    /** 移除操作并释放其幂等键。 */
    fun remove(id: String): Boolean {
        val op = operations.remove(id) ?: return false
        // The two-argument remove clears the key only while it still points to this id.
        byIdempotencyKey.remove(op.idempotencyKey, id)
        return true
    }

    /** 标记完成（Done 终态）。 */
    fun complete(id: String, now: Long = System.currentTimeMillis()): Boolean {
        val op = operations[id] ?: return false
        // A success also counts as an attempt, so attempts reflects every send.
        operations[id] = op.copy(state = OperationState.Done, attempts = op.attempts + 1, nextAttemptAt = now, error = "")
        return true
    }

    /**
     * 标记失败并重排指数退避时间；超过最大次数置入死信（Dead 终态）。
     *
     * @param now 当前时间戳（可注入便于测试指数退避）
     */
    fun fail(id: String, error: String, now: Long = System.currentTimeMillis()): OfflineOperation? {
        val op = operations[id] ?: return null
        val attempts = op.attempts + 1
        // With maxAttempts 5, the fifth failure sets Dead, and nextAttemptAt becomes
        // Long.MAX_VALUE so the operation is never due again.
        val dead = attempts >= maxAttempts
        val next = now + backoffFor(attempts)
        val newState = if (dead) OperationState.Dead else OperationState.Failed
        val updated = op.copy(
            attempts = attempts,
            nextAttemptAt = if (dead) Long.MAX_VALUE else next,
            state = newState,
            error = error
        )
        operations[id] = updated
        return updated
    }

    /** 取消操作（标记为 Cancelled 终态，不删除）。 */
    fun cancel(id: String): Boolean {
        val op = operations[id] ?: return false
        if (op.terminal) return false
        operations[id] = op.copy(state = OperationState.Cancelled)
        return true
    }

    /** 第 [attempts] 次重试的退避毫秒（从 1 开始），上限 [maxBackoffMs]。 */
    fun backoffFor(attempts: Int): Long {
        if (attempts < 1) return 0
        // With the defaults, attempt 1 gives 2000 ms and attempt 3 gives 8000 ms; attempt 9 gives
        // 512000 ms, which is capped to 300000.
        val raw = initialBackoffMs * backoffMultiplier.pow((attempts - 1).toDouble())
        return minOf(raw, maxBackoffMs.toDouble()).toLong()
    }

    /**
     * 网络恢复后回放：仅处理 [OfflineOperation.ready] 且到期的操作，**按入队顺序**回放。
     *
     * **有序性保证**：队列用 `LinkedHashMap` 存储，`operations.values` 天然按插入序迭代；
     * 同批次间通过 `dependsOn` 传播失败——依赖未完成的操作跳过不执行，但进入下一轮可重试。
     *
     * @param sender 实际网络发送函数；抛出异常视为失败。
     */
    fun replay(
        now: Long = System.currentTimeMillis(),
        limit: Int = 20,
        sender: (OfflineOperation) -> Unit
    ): ReplayReport {
        var replayed = 0
        var succeeded = 0
        var failed = 0
        var blocked = 0
        var skipped = 0
        val details = mutableListOf<ReplayDetail>()

        // 有序：按插入序（即入队序）迭代
        val ready = operations.values.filter { it.ready }

        for (op in ready) {
            // The limit counts only sent operations; skipped and blocked ones do not use it up.
            if (replayed >= limit) break

            // 跳过未到时间的操作（指数退避中）
            if (op.nextAttemptAt > now) { skipped++; continue }

            // 依赖检查：仍在队列中且未到终态的依赖视为未完成
            val unmet = op.dependsOn.filter { depId ->
                val dep = operations[depId]
                // A dependency that has been removed or has reached any terminal state, including
                // Dead or Cancelled, counts as met.
                dep != null && !dep.terminal
            }
            if (unmet.isNotEmpty()) {
                // The blocked operation keeps its state and is checked again on the next replay.
                blocked++
                details += ReplayDetail(op, false, "依赖未完成：${unmet.joinToString("、")}")
                continue
            }

            // 执行
            operations[op.id] = op.copy(state = OperationState.InFlight)
            // The InFlight copy is written before sending; complete or fail then overwrite it with
            // the final state.
            replayed++
            runCatching { sender(op) }
                .onSuccess {
                    succeeded++
                    complete(op.id, now)
                    // The detail is built from the pre-send snapshot, so its attempts count
                    // excludes this send.
                    details += ReplayDetail(op.copy(state = OperationState.Done), true)
                }
                .onFailure { e ->
                    failed++
                    val msg = e.message ?: "未知错误"
                    // fail reads the stored InFlight copy, so attempts still increments and may
                    // reach Dead even though the detail reports Failed.
                    fail(op.id, msg, now)
                    details += ReplayDetail(op.copy(state = OperationState.Failed, error = msg), false, msg)
                }
        }
        return ReplayReport(replayed, succeeded, failed, blocked, skipped, details)
    }

    /** 清理所有终态操作（Done/Dead/Cancelled），释放队列空间。 */
    fun purgeTerminal(): Int {
        // The terminal entries are collected first so removal does not change the map while it is
        // being iterated.
        val terminals = operations.values.filter { it.terminal }
        terminals.forEach { remove(it.id) }
        return terminals.size
    }

    /** 队列统计摘要。 */
    fun stats(): QueueStats {
        // InFlight operations fall into none of the per-state counts, so the counts can sum to
        // less than total.
        val all = operations.values
        return QueueStats(
            total = all.size,
            pending = all.count { it.state == OperationState.Pending },
            failed = all.count { it.state == OperationState.Failed },
            dead = all.count { it.state == OperationState.Dead },
            done = all.count { it.state == OperationState.Done },
            cancelled = all.count { it.state == OperationState.Cancelled }
        )
    }

    /** 将指定的 Dead/Failed 操作重置为 Pending（重新入队回放）。 */
    fun retry(id: String, now: Long = System.currentTimeMillis()): Boolean {
        val op = operations[id] ?: return false
        // Attempts reset to 0 restores the full maxAttempts budget, while the idempotency key is
        // kept.
        if (op.state != OperationState.Dead && op.state != OperationState.Failed) return false
        operations[id] = op.copy(
            state = OperationState.Pending,
            attempts = 0,
            nextAttemptAt = now,
            error = ""
        )
        return true
    }
}
