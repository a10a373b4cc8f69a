/*
 * Parses JSON text, or an already parsed Map or List, into work, exam, notice or course items.
 * Text goes through ImportJson.parse in parseText. Any value then goes to parseValue, where
 * extractMaps finds the item maps and a per-kind fromMap builds each item. The four kinds differ
 * only in their list keys, their probe and their mapper. A null from extractMaps becomes an error
 * result, using a message found in the payload or a fixed fallback.
 */
package com.cyrovio.schedule.core.data.xxt

import com.cyrovio.schedule.core.data.importing.ImportJson
import java.time.ZoneId

/**
 * 学习通 JSON 结果解析入口：文本（经 `ImportJson.parse` 解析）或已解析的 Map/List。
 */
object XxtParsers {

    /**
     * Tried in this order; the first key that yields text supplies the error message.
     */
    private val ERROR_KEYS = listOf("message", "error", "msg", "errorMessage", "info")

    /**
     * Appended after each kind's own list names, so specific names win; a map holding both "works"
     * and "data" yields the "works" list.
     */
    private val CONTAINER_KEYS = listOf(
        "list", "rows", "items", "records", "content", "data", "result", "payload",
    )
    private val WORK_LIST_KEYS =
        listOf("works", "workList", "taskList", "tasks", "homework", "homeworks") + CONTAINER_KEYS
    private val EXAM_LIST_KEYS = listOf("exams", "examList", "examTasks") + CONTAINER_KEYS
    private val NOTICE_LIST_KEYS =
        listOf("notices", "noticeList", "messages", "messageList", "inbox") + CONTAINER_KEYS
    private val COURSE_LIST_KEYS = listOf("courses", "courseList", "classes", "classList") + CONTAINER_KEYS

    /** [JSON 文本] → 作业结果。 */
    fun parseWorks(text: String, zone: ZoneId = ZoneId.systemDefault()): XxtParseResult<XxtWorkItem> =
        parseText(text) { value -> parseWorksValue(value, zone) }

    /** 已解析的 Map/List → 作业结果。 */
    fun parseWorksValue(value: Any?, zone: ZoneId = ZoneId.systemDefault()): XxtParseResult<XxtWorkItem> =
        parseValue(value, WORK_LIST_KEYS, ::looksLikeWork) { XxtWorkItem.fromMap(it, zone) }

    /** [JSON 文本] → 考试结果。 */
    fun parseExams(text: String, zone: ZoneId = ZoneId.systemDefault()): XxtParseResult<XxtExamItem> =
        parseText(text) { value -> parseExamsValue(value, zone) }

    /** 已解析的 Map/List → 考试结果。 */
    fun parseExamsValue(value: Any?, zone: ZoneId = ZoneId.systemDefault()): XxtParseResult<XxtExamItem> =
        parseValue(value, EXAM_LIST_KEYS, ::looksLikeExam) { XxtExamItem.fromMap(it, zone) }

    /** [JSON 文本] → 消息结果。 */
    fun parseNotices(text: String, zone: ZoneId = ZoneId.systemDefault()): XxtParseResult<XxtNoticeItem> =
        parseText(text) { value -> parseNoticesValue(value, zone) }

    /** 已解析的 Map/List → 消息结果。 */
    fun parseNoticesValue(value: Any?, zone: ZoneId = ZoneId.systemDefault()): XxtParseResult<XxtNoticeItem> =
        parseValue(value, NOTICE_LIST_KEYS, ::looksLikeNotice) { XxtNoticeItem.fromMap(it, zone) }

    /** [JSON 文本] → 课程结果。 */
    fun parseCourses(text: String): XxtParseResult<XxtCourseItem> =
        parseText(text) { value -> parseCoursesValue(value) }

    /** 已解析的 Map/List → 课程结果。 */
    fun parseCoursesValue(value: Any?): XxtParseResult<XxtCourseItem> =
        parseValue(value, COURSE_LIST_KEYS, ::looksLikeCourse) { XxtCourseItem.fromMap(it) }

    // ── 内部实现 ─────────────────────────────────────────────────────────────

    private fun <T> parseText(text: String, parse: (Any?) -> XxtParseResult<T>): XxtParseResult<T> {
        val value = try {
            ImportJson.parse(text)
        } catch (e: Exception) {
            // Any parse exception becomes an error result; a null or blank exception message is
            // replaced by the fixed fallback text.
            return XxtParseResult(error = e.message?.takeIf { it.isNotBlank() } ?: "JSON 解析失败")
        }
        return parse(value)
    }

    private fun <T> parseValue(
        value: Any?,
        listKeys: List<String>,
        probe: (Map<String, Any?>) -> Boolean,
        mapper: (Map<String, Any?>) -> T,
    ): XxtParseResult<T> {
        // Only null means the structure is unrecognised; an empty list gives an ok result with no
        // items.
        val maps = extractMaps(value, listKeys, probe, 0)
            ?: return XxtParseResult(error = errorMessage(value) ?: "无法识别的 JSON 结构")
        return XxtParseResult(items = maps.map(mapper))
    }

    /**
     * Depth starts at 0 and rises by one per nested container map, so maps at depths 0 to 4 are
     * searched and anything deeper gives null.
     */
    private const val MAX_DEPTH = 4

    /**
     * 在 JSON 中寻找列表项映射；找不到返回 null。
     * - Map：命中某个列表键且值为列表 → 该列表；为 null → 记下后继续；为 Map → 向下钻取。
     * - 未命中列表时，[probe] 成立则把映射本身当作单项。
     * - 曾遇到值为 null 的列表键、显式 `success`/`ok` 为真、或 `data` 为空映射 → 空列表。
     */
    private fun extractMaps(
        value: Any?,
        keys: List<String>,
        probe: (Map<String, Any?>) -> Boolean,
        depth: Int,
    ): List<Map<String, Any?>>? {
        if (depth > MAX_DEPTH) return null
        // A top-level list keeps every element that converts to a string-keyed map and silently
        // drops the rest; the probe is not applied to list elements.
        return when (value) {
            is List<*> -> value.mapNotNull { XxtField.stringMap(it) }
            is Map<*, *> -> {
                // A map that XxtField.stringMap rejects makes the whole value unrecognised.
                val map = XxtField.stringMap(value) ?: return null
                var sawNullContainer = false
                for (key in keys) {
                    // Keys are tried in list order, each first exactly and then
                    // case-insensitively.
                    val (found, raw) = lookup(map, key)
                    if (!found) continue
                    when (raw) {
                        // A present but null container is only noted, because a later key may
                        // still hold the real list.
                        null -> sawNullContainer = true
                        is List<*> -> return raw.mapNotNull { XxtField.stringMap(it) }
                        is Map<*, *> -> {
                            val sub = XxtField.stringMap(raw) ?: continue
                            // Only a non-null result from the nested search returns; otherwise the
                            // scan moves on to the next key at this level.
                            extractMaps(sub, keys, probe, depth + 1)?.let { return it }
                        }
                        else -> continue
                    }
                }
                // The probe runs only after no key produced a list, so a map that wraps a list is
                // never taken as a single item.
                if (probe(map)) return listOf(map)
                if (sawNullContainer) return emptyList()
                // This check comes before the success flag, so an empty map is unrecognised rather
                // than an empty success.
                if (map.isEmpty()) return null
                // For example, {"success": true} with no list key gives an empty list instead of
                // an error.
                if (XxtField.boolOf(map["success"] ?: map["ok"], false)) return emptyList()
                val data = XxtField.stringMap(XxtField.first(map, listOf("data")))
                // {"data": {}} reaches this point because the recursive search on the inner map
                // found no list key, and it yields an empty list here.
                if (data != null && data.isEmpty()) return emptyList()
                null
            }
            else -> null
        }
    }

    /**
     * The Boolean separates a key that is present with a null value from a key that is absent; the
     * case-insensitive fallback takes the first match in the map's iteration order.
     */
    private fun lookup(map: Map<String, Any?>, key: String): Pair<Boolean, Any?> {
        if (map.containsKey(key)) return true to map[key]
        for ((k, v) in map) {
            if (k.equals(key, ignoreCase = true)) return true to v
        }
        return false to null
    }

    /** 从映射（及其 `data` 子映射）中提取错误文案。 */
    private fun errorMessage(value: Any?): String? {
        // Non-map input such as a list has no message, so the caller falls back to its fixed text.
        val map = XxtField.stringMap(value) ?: return null
        for (key in ERROR_KEYS) {
            XxtField.textOf(XxtField.first(map, listOf(key)))?.let { return it }
        }
        // Follows the chain of nested "data" maps and checks ERROR_KEYS at each level; {"data":
        // {"data": {"msg": "x"}}} gives "x". It stops at the first level that is not a map.
        tailrec fun fromData(node: Any?): String? {
            val data = XxtField.stringMap(node) ?: return null
            for (key in ERROR_KEYS) {
                XxtField.textOf(XxtField.first(data, listOf(key)))?.let { return it }
            }
            return fromData(XxtField.first(data, listOf("data")))
        }
        return fromData(XxtField.first(map, listOf("data")))
    }

    // ── 项识别 ─────────────────────────────────────────────────────────────

    internal fun looksLikeWork(map: Map<String, Any?>): Boolean =
        XxtField.first(map, XxtWorkKeys.ID) != null &&
            (XxtField.first(map, XxtWorkKeys.TITLE) != null ||
                XxtField.first(map, XxtWorkKeys.DEADLINE) != null ||
                XxtField.first(map, XxtWorkKeys.STATUS) != null ||
                XxtField.first(map, XxtWorkKeys.COURSE) != null)

    /**
     * Like the other probes, this needs an ID key plus at least one descriptive key, which keeps
     * bare wrapper maps from being taken as items.
     */
    internal fun looksLikeExam(map: Map<String, Any?>): Boolean =
        XxtField.first(map, XxtExamKeys.ID) != null &&
            (XxtField.first(map, XxtExamKeys.TITLE) != null ||
                XxtField.first(map, XxtExamKeys.START) != null ||
                XxtField.first(map, XxtExamKeys.STATUS) != null)

    /**
     * Notices count as items with an ID and any of a title, a body or a creation time; a read flag
     * or course alone is not enough.
     */
    internal fun looksLikeNotice(map: Map<String, Any?>): Boolean =
        XxtField.first(map, XxtNoticeKeys.ID) != null &&
            (XxtField.first(map, XxtNoticeKeys.TITLE) != null ||
                XxtField.first(map, XxtNoticeKeys.BODY) != null ||
                XxtField.first(map, XxtNoticeKeys.CREATED) != null)

    /**
     * Courses are stricter and need both an ID and a name.
     */
    internal fun looksLikeCourse(map: Map<String, Any?>): Boolean =
        XxtField.first(map, XxtCourseKeys.ID) != null &&
            XxtField.first(map, XxtCourseKeys.NAME) != null
}
