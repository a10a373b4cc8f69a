/*
 * Represents one synced entity as string fields plus sync metadata, and always returns new copies
 * rather than mutating itself. withFields applies a change map in which a null value removes a
 * key. contentFingerprint passes the whole record to canonicalRecordText and hashes that text with
 * sha256Hex.
 */
package com.cyrovio.schedule.core.data.sync

import java.security.NoSuchAlgorithmException

/**
 * 一条统一同步记录。
 *
 * 字段值一律用字符串承载；[contentFingerprint] 以稳定方式
 * 表达“内容是否变化”。
 */
data class SyncRecord(
    val id: String,
    val kind: SyncEntityKind,
    val fields: Map<String, String> = emptyMap(),
    val updatedAt: Long = 0,
    val deleted: Boolean = false,
    val revision: Long = 0,
    val originDeviceId: String = "",
    val dirty: Boolean = false,
) {
    /** 便捷读取字段；缺失时返回 null。 */
    fun field(name: String): String? = fields[name]

    /** 便捷读取字段，缺失时返回空串。 */
    fun fieldOrEmpty(name: String): String = fields[name].orEmpty()

    /** 该字段是否携带了非空值。 */
    fun hasValue(name: String): Boolean = !fields[name].isNullOrEmpty()

    /** 返回替换/移除部分字段后的新记录；值为 null 表示移除该字段。 */
    fun withFields(changes: Map<String, String?>): SyncRecord {
        // An empty change map returns this same instance without copying.
        if (changes.isEmpty()) return this
        // Editing a fresh mutable copy leaves the original record's map untouched.
        val map = fields.toMutableMap()
        // Example: fields {a=1, b=2} with changes {a=null, c=3} give {b=2, c=3}.
        changes.forEach { (k, v) ->
            if (v == null) {
                map.remove(k)
            } else {
                map[k] = v
            }
        }
        return copy(fields = map)
    }

    /**
     * 规范化字段映射（按键字典序）。
     */
    fun canonicalFields(): Map<String, String> = fields.toSortedMap()

    /**
     * 该记录规范化文本的 SHA-256 指纹。
     */
    @Throws(NoSuchAlgorithmException::class)
    fun contentFingerprint(): String = sha256Hex(canonicalRecordText(this))
}
