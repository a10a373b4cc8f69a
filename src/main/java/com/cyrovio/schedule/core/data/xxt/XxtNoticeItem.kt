/*
 * Maps a loosely typed notice payload onto fixed fields and back again. fromMap reads each field
 * through XxtField using the key lists in XxtNoticeKeys, and it parses the creation time through
 * XxtTime in the given zone. It keeps every key outside XxtNoticeKeys.ALL_LOWER in raw. toMap
 * writes the fields in a fixed order and then appends those raw keys, so unknown keys go back out
 * through toJson.
 */
package com.cyrovio.schedule.core.data.xxt

import com.cyrovio.schedule.core.data.importing.ImportJson
import java.time.ZoneId

/**
 * A notice / message. Keys not mapped to a field are preserved in [raw]
 * so no data is lost.
 */
data class XxtNoticeItem(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val createdAtMillis: Long?,
    val read: Boolean,
    val courseName: String? = null,
    val actionUrl: String? = null,
    val raw: Map<String, Any?> = emptyMap(),
) {
    fun toMap(): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
        put("id", id)
        put("type", type)
        put("title", title)
        put("body", body)
        put("createdAtMillis", createdAtMillis)
        put("read", read)
        put("courseName", courseName)
        put("actionUrl", actionUrl)
        // raw is filtered again against the same key set, so a hand-built raw map cannot
        // reintroduce a consumed source key.
        XxtField.appendRaw(this, raw, XxtNoticeKeys.ALL_LOWER)
    }

    fun toJson(): String = ImportJson.write(toMap())

    companion object {
        const val DEFAULT_TYPE = "notice"

        fun fromMap(map: Map<String, Any?>, zone: ZoneId = ZoneId.systemDefault()): XxtNoticeItem =
            XxtNoticeItem(
                id = XxtField.text(map, XxtNoticeKeys.ID),
                type = XxtField.text(map, XxtNoticeKeys.TYPE).ifEmpty { DEFAULT_TYPE },
                title = XxtField.text(map, XxtNoticeKeys.TITLE),
                body = XxtField.text(map, XxtNoticeKeys.BODY),
                createdAtMillis = XxtTime.parseTimestamp(XxtField.first(map, XxtNoticeKeys.CREATED), zone),
                read = XxtField.boolOf(XxtField.first(map, XxtNoticeKeys.READ), false),
                courseName = XxtField.textOrNull(map, XxtNoticeKeys.COURSE),
                actionUrl = XxtField.textOrNull(map, XxtNoticeKeys.ACTION),
                raw = XxtField.raw(map, XxtNoticeKeys.ALL_LOWER),
            )

        // Any exception from parsing or mapping gives null instead of propagating.
        fun fromJson(text: String, zone: ZoneId = ZoneId.systemDefault()): XxtNoticeItem? =
            runCatching { fromMap(ImportJson.parseObject(text), zone) }.getOrNull()
    }
}
