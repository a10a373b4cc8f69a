package com.cyrovio.schedule.core.data.xxt

import com.cyrovio.schedule.core.data.importing.ImportJson
import java.time.ZoneId

/**
 * A homework (作业) item parsed from XXT data.
 *
 * 从学习通数据解析出的作业实体。
 */
data class XxtWorkItem(
    val id: String,
    val title: String,
    val courseName: String,
    val teacher: String,
    val deadlineAtMillis: Long?,
    val status: XxtWorkStatus,
    val score: Double? = null,
    val submitCount: Int = 0,
    val attachments: List<XxtAttachment> = emptyList(),
    /** Unknown source fields kept verbatim / 未识别字段，原样保留。 */
    val raw: Map<String, Any?> = emptyMap(),
) {
    /** Canonical JSON-neutral map of the full record (own keys + kept raw extras). 全字段 canonical map（固有键 + 保留的未知字段）。 */
    fun toMap(): Map<String, Any?> {
        // Insertion order fixes key order, so the same record always yields the same JSON text.
        val out = LinkedHashMap<String, Any?>()
        out["id"] = id
        out["title"] = title
        out["courseName"] = courseName
        out["teacher"] = teacher
        out["deadlineAtMillis"] = deadlineAtMillis
        // Stored as the enum name, not the display label.
        out["status"] = status.name
        out["score"] = score
        out["submitCount"] = submitCount
        out["attachments"] = attachments.map { it.toMap() }
        // Raw extras are appended after the own keys. The lowercase known-key set is passed so
        // extras are checked against every known name.
        XxtField.appendRaw(out, raw, XxtWorkKeys.ALL_LOWER)
        return out
    }

    /** Canonical JSON form of the full record. 全字段 canonical JSON。 */
    fun toJson(): String = ImportJson.write(toMap())

    companion object {
        /**
         * Parse one work item from a generic map (e.g. a decoded task object).
         * Unknown keys are kept in [raw]; missing fields fall back to defaults.
         *
         * 从通用 map 解析作业；未知字段进 raw，缺字段用默认。
         */
        fun fromMap(map: Map<String, Any?>, zone: ZoneId = ZoneId.systemDefault()): XxtWorkItem {
            val id = XxtField.text(map, XxtWorkKeys.ID)
            val title = XxtField.text(map, XxtWorkKeys.TITLE)
            val courseName = XxtField.text(map, XxtWorkKeys.COURSE)
            val teacher = XxtField.text(map, XxtWorkKeys.TEACHER)
            // The zone applies when the source value is parsed as a date. The system default means
            // the same text may give different millis on differently configured devices.
            val deadline = XxtTime.parseTimestamp(XxtField.first(map, XxtWorkKeys.DEADLINE), zone)
            val status = XxtStatus.work(XxtField.first(map, XxtWorkKeys.STATUS))
            val score = XxtField.scoreOf(XxtField.first(map, XxtWorkKeys.SCORE))
            // Absent or unparsable counts become 0.
            val submitCount = XxtField.intOf(XxtField.first(map, XxtWorkKeys.SUBMIT), 0)
            val attachments = XxtField.attachments(XxtField.first(map, XxtWorkKeys.ATTACHMENTS))
            return XxtWorkItem(
                id = id,
                title = title,
                courseName = courseName,
                teacher = teacher,
                deadlineAtMillis = deadline,
                status = status,
                score = score,
                submitCount = submitCount,
                attachments = attachments,
                raw = XxtField.raw(map, XxtWorkKeys.ALL_LOWER),
            )
        }

        /**
         * Parse a work item from JSON.
         * Returns null if parsing fails for any reason.
         *
         * 从 JSON 解析作业；解析失败时返回 null。
         */
        fun fromJson(text: String, zone: ZoneId = ZoneId.systemDefault()): XxtWorkItem? = runCatching {
            // Malformed text, a non-object root, or any exception in fromMap all yield null.
            fromMap(ImportJson.parseObject(text), zone)
        }.getOrNull()
    }
}
