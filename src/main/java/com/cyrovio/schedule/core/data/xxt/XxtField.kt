/*
 * Reads loosely typed values out of parsed payload maps, where one field may hold a string, a
 * number or a boolean. Lookups go through first, which tries the given keys exactly and then
 * case-insensitively. text, intOf, scoreOf and boolOf then coerce the found value, and when a
 * direct parse fails the number readers fall back to the first numeric run in the text. raw and
 * appendRaw set aside the keys a model did not consume, compared lowercased, so they can be kept
 * and written back out.
 */
package com.cyrovio.schedule.core.data.xxt

import com.cyrovio.schedule.core.data.importing.ImportJson

/**
 * Tolerant accessors over raw Map payloads. The same field may hold a string, a number
 * or a boolean; never assume a type.
 */
internal object XxtField {
    /**
     * Matches an optional minus sign, digits and an optional decimal part, so "Grade 87.5 pts"
     * yields "87.5".
     */
    private val NUMBER = Regex("""-?\d+(?:\.\d+)?""")

    fun stringMap(value: Any?): Map<String, Any?>? {
        if (value !is Map<*, *>) return null
        // Null keys become the empty string; if two keys stringify to the same text, associate
        // keeps the later entry.
        return value.entries.associate { (k, v) -> k?.toString().orEmpty() to v }
    }

    /** First value among [keys] (exact match first, then case-insensitive), or null. */
    fun first(map: Map<String, Any?>, keys: List<String>): Any? {
        // The exact pass follows the order of keys, so earlier keys win; a key that is present
        // with a null value is skipped rather than returned.
        for (k in keys) map[k]?.let { return it }
        for ((key, value) in map) {
            // This pass follows the map's iteration order, not the order of keys: with keys
            // ["id","noticeId"] and map {NOTICEID:"7", ID:"3"} it returns "7".
            if (value != null && keys.any { it.equals(key, ignoreCase = true) }) return value
        }
        return null
    }

    fun text(map: Map<String, Any?>, keys: List<String>, fallback: String = ""): String =
        textOf(first(map, keys)) ?: fallback

    fun textOrNull(map: Map<String, Any?>, keys: List<String>): String? = textOf(first(map, keys))

    /**
     * Blank strings become null so that text() uses its fallback; lists, maps and other types also
     * give null.
     */
    fun textOf(value: Any?): String? = when (value) {
        null -> null
        is String -> value.trim().takeIf { it.isNotEmpty() }
        is Number -> numberText(value)
        is Boolean -> value.toString()
        else -> null
    }

    /**
     * A Number is truncated (3.9 gives 3), and "12 weeks" gives 12 through the regex; "3.9" as a
     * string finds "3.9", which toIntOrNull rejects, so the fallback is returned.
     */
    fun intOf(value: Any?, fallback: Int = 0): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    } ?: textOf(value)?.let { NUMBER.find(it)?.value?.toIntOrNull() } ?: fallback

    /**
     * Unlike intOf there is no regex fallback, so "12 s" gives null.
     */
    fun longOf(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }

    fun scoreOf(value: Any?): Double? {
        val parsed = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
        // A parsed NaN or infinity returns null at once, without trying the regex.
        if (parsed != null) return parsed.takeIf { it.isFinite() }
        val text = textOf(value) ?: return null
        return NUMBER.find(text)?.value?.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    /**
     * Numbers go through toInt first, so 0.5 counts as false; unrecognised strings give the
     * fallback.
     */
    fun boolOf(value: Any?, fallback: Boolean = false): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1", "y", "yes", "是", "已读" -> true
            "false", "0", "n", "no", "否", "未读" -> false
            else -> fallback
        }
        else -> fallback
    }

    /**
     * Attachments may arrive as a list, a single object, a JSON-encoded string
     * of either, or a plain string.
     */
    fun attachments(value: Any?): List<XxtAttachment> = when (value) {
        is List<*> -> value.mapNotNull { XxtAttachment.fromAny(it) }
        is Map<*, *> -> listOfNotNull(XxtAttachment.fromAny(value))
        is String -> {
            val trimmed = value.trim()
            when {
                // A failed array parse gives an empty list instead of throwing.
                trimmed.startsWith("[") ->
                    runCatching { ImportJson.parseArray(trimmed) }.getOrNull()
                        ?.mapNotNull { XxtAttachment.fromAny(it) }.orEmpty()
                trimmed.startsWith("{") ->
                    listOfNotNull(XxtAttachment.fromAny(runCatching { ImportJson.parseObject(trimmed) }.getOrNull()))
                trimmed.isEmpty() -> emptyList()
                else -> listOfNotNull(XxtAttachment.fromAny(trimmed))
            }
        }
        else -> emptyList()
    }

    /**
     * consumedLower must already be lowercase, because only the map's keys are lowercased before
     * comparing.
     */
    fun raw(map: Map<String, Any?>, consumedLower: Set<String>): Map<String, Any?> =
        map.filterKeys { it.lowercase() !in consumedLower }

    /** Copy keys that this model did not consume into [out], preserving originals. */
    fun appendRaw(out: MutableMap<String, Any?>, raw: Map<String, Any?>, consumedLower: Set<String>) {
        for ((key, value) in raw) {
            if (key.lowercase() !in consumedLower) out[key] = value
        }
    }

    private fun numberText(value: Number): String {
        if (value is Long || value is Int || value is Short || value is Byte) return value.toString()
        val d = value.toDouble()
        // Whole doubles drop the ".0", so 5.0 gives "5" and 5.5 gives "5.5"; values outside the
        // Long range fail the equality check and keep toString.
        return if (d.isFinite() && d == d.toLong().toDouble()) d.toLong().toString() else value.toString()
    }
}
