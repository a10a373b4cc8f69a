/*
 * Represents one course as its named fields plus leftover raw entries, and converts it to and from
 * maps and JSON through ImportJson. fromMap fills each field from the alias lists in
 * XxtCourseKeys, and toMap writes the canonical keys before passing raw to XxtField.appendRaw with
 * the known lowercase keys.
 */
package com.cyrovio.schedule.core.data.xxt

import com.cyrovio.schedule.core.data.importing.ImportJson

data class XxtCourseItem(
    val courseId: String,
    val name: String,
    val teacher: String,
    val className: String,
    val term: String,
    val imageUrl: String = "",
    val raw: Map<String, Any?> = emptyMap(),
) {
    /**
     * linkedMapOf keeps insertion order, so the canonical keys always come out before any raw
     * entries.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf<String, Any?>().apply {
        put("courseId", courseId)
        put("name", name)
        put("teacher", teacher)
        put("className", className)
        put("term", term)
        put("imageUrl", imageUrl)
        XxtField.appendRaw(this, raw, XxtCourseKeys.ALL_LOWER)
    }

    fun toJson(): String = ImportJson.write(toMap())

    companion object {
        fun fromMap(map: Map<String, Any?>): XxtCourseItem {
            return XxtCourseItem(
                courseId = XxtField.text(map, XxtCourseKeys.ID),
                name = XxtField.text(map, XxtCourseKeys.NAME),
                teacher = XxtField.text(map, XxtCourseKeys.TEACHER),
                className = XxtField.text(map, XxtCourseKeys.CLASS),
                term = XxtField.text(map, XxtCourseKeys.TERM),
                imageUrl = XxtField.text(map, XxtCourseKeys.IMAGE_URL),
                raw = XxtField.raw(map, XxtCourseKeys.ALL_LOWER),
            )
        }

        // Any exception from parsing or mapping is caught and turned into null.
        fun fromJson(text: String): XxtCourseItem? = runCatching { fromMap(ImportJson.parseObject(text)) }.getOrNull()
    }
}
