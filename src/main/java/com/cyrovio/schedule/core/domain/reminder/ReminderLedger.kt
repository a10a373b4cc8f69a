/*
 * Keeps a bounded, insertion-ordered record of handled reminder keys so that repeat triggers can
 * be skipped, and converts that record to and from one line of text. Every insertion path goes
 * through add: constructor keys, markAll, markAllAlerts and parse. add rejects blank and duplicate
 * keys and evicts the oldest entries once capacity is exceeded. serialize writes keys oldest
 * first, so when parse replays them through add the order is rebuilt, and the newest keys survive
 * if the new capacity is smaller.
 */
package com.cyrovio.schedule.core.domain.reminder

import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.Base64

/**
 * 已处理提醒的 dedupe key 账本,可序列化为一段文本交给上层持久化。
 *
 * - dedupe key 去重([contains]/[add]):命中即跳过该次触发;
 * - 容量有界:按插入顺序淘汰(最近写入在尾),超出即移除队头最老的条目。
 *
 * 非线程安全。
 */
class ReminderLedger(
    capacity: Int = DEFAULT_CAPACITY,
    initialKeys: Iterable<String> = emptyList(),
) {
    // 非正容量回退默认值,过大则夹到上限
    val capacity: Int = if (capacity <= 0) DEFAULT_CAPACITY else capacity.coerceAtMost(MAX_CAPACITY)

    /** 插入序(队头最老);仅 [add] 与 [clear] 变更它。 */
    private val keys = ArrayDeque<String>(this.capacity.coerceAtMost(64))

    init {
        // Initial keys go through add, so with capacity 2 the list a, b, c leaves only b and c.
        initialKeys.forEach { add(it) }
    }

    /** 当前条目数。 */
    val size: Int get() = keys.size

    /** key 是否已记录(命中即跳过该次触发)。 */
    operator fun contains(key: String): Boolean = keys.contains(key)

    /**
     * 记录一条已处理 key。已存在时不重排(不刷新年龄)。空白 key 忽略。
     *
     * @return 是否为新写入(已存在或空白返回 false)
     */
    fun add(key: String): Boolean {
        // Both checks scan the deque linearly, so each add costs time proportional to the current
        // size.
        if (key.isBlank() || key in keys) return false
        keys.addLast(key)
        // Keys are appended one at a time, so this loop removes at most one head entry per call.
        while (keys.size > capacity) keys.removeFirst()
        return true
    }

    fun markAll(newKeys: Iterable<String>) = newKeys.forEach { add(it) }

    /** 批量记录 [alerts] 的 dedupe key。 */
    fun markAllAlerts(alerts: Iterable<PlannedAlert>) = alerts.forEach { add(it.dedupeKey) }

    /** 当前 key 集合的不可变快照(老→新)。 */
    fun snapshot(): List<String> = keys.toList()

    fun clear() = keys.clear()

    /**
     * 序列化为纯文本格式: `RL1:<key1,key2,...>`。
     * key 为 Base64URL 编码后再逗号拼接,天然不含逗号/空格,无需转义;
     * 空账本序列化为 `RL1`。
     */
    fun serialize(): String {
        // An empty ledger becomes the bare prefix, which parse maps back to an empty ledger.
        if (keys.isEmpty()) return PREFIX
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return PREFIX + ":" + keys.joinToString(",") { key ->
            encoder.encodeToString(key.toByteArray(StandardCharsets.UTF_8))
        }
    }

    companion object {
        private const val PREFIX = "RL1"

        /** 默认容量。 */
        const val DEFAULT_CAPACITY = 512

        /** 容量硬上限。 */
        const val MAX_CAPACITY = 16_384

        private const val MAX_SERIALIZED_CHARS = 1_048_576

        /**
         * 从 [serialize] 生成的文本解析;坏数据回退空账本。逐 key 解码,
         * 任一非法(空段、解码失败、解码后空白)即整体丢弃。
         */
        fun parse(text: String?, capacity: Int = DEFAULT_CAPACITY): ReminderLedger {
            val ledger = ReminderLedger(capacity = capacity)
            // Null or blank text yields the empty ledger, already built with the requested
            // capacity.
            val value = text?.ifBlank { null } ?: return ledger
            if (value.length > MAX_SERIALIZED_CHARS || !value.startsWith(PREFIX) || value == PREFIX ||
                !value.startsWith("$PREFIX:")
            ) return ledger

            // Drops the prefix and colon; the text "RL1:" alone leaves an empty payload and an
            // empty ledger.
            val payload = value.substring(PREFIX.length + 1)
            if (payload.isEmpty()) return ledger
            try {
                val decoder = Base64.getUrlDecoder()
                // An empty segment from a leading, trailing or doubled comma makes require throw.
                // Invalid Base64 makes decode throw. Either lands in the catch before anything is
                // added.
                val decoded = payload.split(',').map { part ->
                    require(part.isNotEmpty()) { "empty key" }
                    decoder.decode(part).toString(StandardCharsets.UTF_8)
                }
                // 空白 key 等于不可用的去重条目,视为损坏
                if (decoded.any { it.isBlank() }) return ledger
                // Keys are added only after the whole payload has decoded. add drops duplicates,
                // and if there are more keys than capacity, the oldest fall out first.
                ledger.markAll(decoded)
            } catch (e: Exception) {
                // 坏数据:保持空账本
            }
            return ledger
        }
    }
}
