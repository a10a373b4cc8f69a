/*
 * Converts one exam entry between a loosely keyed map or JSON text and a typed record. fromMap
 * fills each field from the first matching name in XxtExamKeys through XxtField, and XxtTime
 * parses start and end times in the given zone. toMap goes the other way: it writes fixed
 * canonical keys, then adds back the raw extras. ImportJson does the text conversion on both
 * sides.
 */
package com.cyrovio.schedule.core.data.xxt

import com.cyrovio.schedule.core.data.importing.ImportJson
import java.time.ZoneId

/**
 * 考试列表里的一场考试。
 *
 * 从条目的 Map 里取出考试的基础字段，其余未识别的字段保存在 raw 中。
 */
data class XxtExamItem(
    val id: String,
    val title: String,
    val courseName: String,
    val startAtMillis: Long?,
    val endAtMillis: Long?,
    val durationMinutes: Int = 0,
    val status: XxtExamStatus = XxtExamStatus.UNKNOWN,
    val location: String = "",
    val raw: Map<String, Any?> = emptyMap(),
) {
    fun toMap(): Map<String, Any?> {
        // A linked map keeps these eight entries in the order written, ahead of any raw extras
        // appended below.
        val map = linkedMapOf<String, Any?>(
            "id" to id,
            "title" to title,
            "courseName" to courseName,
            "startAtMillis" to startAtMillis,
            "endAtMillis" to endAtMillis,
            "durationMinutes" to durationMinutes,
            "status" to status.name,
            "location" to location,
        )
        XxtField.appendRaw(map, raw, XxtExamKeys.ALL_LOWER)
        return map
    }

    fun toJson(): String = ImportJson.write(toMap())

    companion object {
        // Duration falls back to 0 through intOf. Timestamps are parsed against zone, which
        // defaults to the device's system zone.
        fun fromMap(map: Map<String, Any?>, zone: ZoneId = ZoneId.systemDefault()): XxtExamItem = XxtExamItem(
            id = XxtField.text(map, XxtExamKeys.ID),
            title = XxtField.text(map, XxtExamKeys.TITLE),
            courseName = XxtField.text(map, XxtExamKeys.COURSE),
            startAtMillis = XxtTime.parseTimestamp(XxtField.first(map, XxtExamKeys.START), zone),
            endAtMillis = XxtTime.parseTimestamp(XxtField.first(map, XxtExamKeys.END), zone),
            durationMinutes = XxtField.intOf(XxtField.first(map, XxtExamKeys.DURATION), 0),
            status = XxtStatus.exam(XxtField.first(map, XxtExamKeys.STATUS)),
            location = XxtField.text(map, XxtExamKeys.LOCATION),
            raw = XxtField.raw(map, XxtExamKeys.ALL_LOWER),
        )

        // runCatching turns any failure in parsing or mapping into null instead of an exception.
        fun fromJson(text: String, zone: ZoneId = ZoneId.systemDefault()): XxtExamItem? =
            runCatching { fromMap(ImportJson.parseObject(text), zone) }.getOrNull()
    }
}
