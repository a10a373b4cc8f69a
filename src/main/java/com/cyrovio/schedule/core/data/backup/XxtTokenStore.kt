package com.cyrovio.schedule.core.data.backup

/**
 * 学习通 connect token 的本地存储编码：键空间按学号 (`studentId`)，值以**分隔符单行**多值塞进一个字符串：
 *
 * `"<sid>=<token>|<expiresAtMs>\n<sid>=<token>|<expiresAtMs>..."`
 *
 * - 编码用 `\n`（行序） + `=`（学号/值） + `|`（值/过期）分隔；
 * - [TTL_MS]（1 年）为写入时的有效期。
 *
 * 本对象是**纯 JVM** 的函数工具（无 Android 依赖、无 IO）。
 */
object XxtTokenStore {

    /** 单行值内分隔：`token|expiresAtMs`。 */
    private const val FIELD_SEP = "|"

    /** 学号与值的分隔：`<sid>=<token>|<expiresAtMs>`。 */
    private const val KEY_SEP = "="

    /** 多值分隔符：每行一个 `<sid>=<token>|<expiresAtMs>`。 */
    private const val LINE_SEP = "\n"

    /** TTL：1 年（毫秒）。超期 [read] 返空串。 */
    const val TTL_MS: Long = 365L * 24 * 60 * 60 * 1000

    /** 解析后的条目：token 串 + 过期时间戳（ms）。 */
    data class Entry(val token: String, val expiresAt: Long)

    /** 解构 [raw]（可空）为 `学号 → Entry`。空→空表。
     *  单行非法（无 `=`、学号/值为空）跳过而不抛——保证部分脏数据不污染其他条目。 */
    private fun parse(raw: String?): Map<String, Entry> {
        /**
         * Insertion order is kept, so write re-serialises entries in their stored order. A
         * duplicate student ID keeps its first position with the last line's value.
         */
        val out = linkedMapOf<String, Entry>()
        if (raw.isNullOrBlank()) return out
        raw.split(LINE_SEP).forEach { line ->
            if (line.isEmpty()) return@forEach
            val eq = line.indexOf(KEY_SEP)
            // Splits on the first '=': -1 (none) and 0 (empty ID) are rejected, so the token
            // itself may contain '='.
            if (eq <= 0) return@forEach
            val sid = line.substring(0, eq)
            val rest = line.substring(eq + 1)
            if (sid.isEmpty() || rest.isEmpty()) return@forEach
            // 继续以 | 拆 token 与 expiresAt（expiresAt 缺省或无法解析按 0 兜底）。
            val pipe = rest.lastIndexOf(FIELD_SEP)
            val token: String
            val expiresAt: Long
            // Splits on the last '|', so "a|b|99" gives token "a|b" and expiresAt 99. An
            // unparsable expiry becomes 0, which read treats as never expiring.
            if (pipe > 0) {
                token = rest.substring(0, pipe)
                expiresAt = rest.substring(pipe + 1).toLongOrNull() ?: 0L
            } else {
                token = rest
                expiresAt = 0L
            }
            if (token.isEmpty()) return@forEach
            out[sid] = Entry(token = token, expiresAt = expiresAt)
        }
        return out
    }

    /** 取 [studentId] 的条目；学号为空或未命中返 `null`。 */
    fun entry(raw: String?, studentId: String): Entry? {
        if (studentId.isEmpty()) return null
        return parse(raw)[studentId]
    }

    /**
     * 读当前 [studentId] 的 token：未命中返空串；**超 TTL** 同样返空串。[nowMs] 注入便于测试边界。
     */
    fun read(raw: String?, studentId: String, nowMs: Long = System.currentTimeMillis()): String {
        val entry = entry(raw, studentId) ?: return ""
        // expiresAt>0 才按 TTL；0 视为永远有效。
        if (entry.expiresAt in 1..nowMs) return ""
        return entry.token
    }

    /**
     * 写/清 [studentId] 的 token：[token] 为空 → 删除该学号条目；否则插入/覆盖为 `now + TTL`。
     * **保留其他 [studentId] 的条目**——只动当前用户一格；学号为空时原样重写已有条目。
     */
    fun write(raw: String?, studentId: String, token: String, nowMs: Long = System.currentTimeMillis()): String {
        val map = parse(raw).toMutableMap()
        if (studentId.isEmpty()) {
            // Re-serialising through parse drops malformed lines.
            return map.entries.joinToString(LINE_SEP) { "${it.key}$KEY_SEP${it.value.token}$FIELD_SEP${it.value.expiresAt}" }
        }
        if (token.isEmpty()) {
            map.remove(studentId)
        } else {
            map[studentId] = Entry(token = token, expiresAt = nowMs + TTL_MS)
        }
        return map.entries.joinToString(LINE_SEP) { "${it.key}$KEY_SEP${it.value.token}$FIELD_SEP${it.value.expiresAt}" }
    }

    /** 判定 [raw] 是否为本 KV 格式：空/空白视为合法，以 `{` 开头则不是。 */
    fun looksLikeKvFormat(raw: String?): Boolean {
        if (raw == null) return true
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return true
        return !trimmed.startsWith("{")
    }
}
