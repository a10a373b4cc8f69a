/*
 * Lenient readers over maps and lists produced by JSON parsing. Each reader takes one key and
 * coerces the value to the wanted type, returning null, or false for booleans, when it cannot. The
 * first* variants try keys in order and keep the first usable value. Plain-call copies forward to
 * the extensions. The week helpers expand arrays or expression strings into week numbers.
 */
@file:JvmName("ImportDraftKt")

package com.cyrovio.schedule.core.data.importing

/**
 * Integral numbers print without a fraction, so 3.0 becomes "3" and 2.5 stays "2.5". Booleans
 * become "true" or "false". Maps and lists give null.
 */
fun Map<String, Any?>.strOf(key: String): String? = when (val v = this[key]) {
    null -> null
    is String -> v
    is Number -> if (v.toDouble() == v.toLong().toDouble()) v.toLong().toString() else v.toString()
    is Boolean -> v.toString()
    else -> null
}

/**
 * Numbers are truncated by toInt, so 3.9 gives 3. Strings are trimmed first, so " 12 " gives 12,
 * while "12.5" gives null.
 */
fun Map<String, Any?>.intOf(key: String): Int? = when (val v = this[key]) {
    is Number -> v.toInt()
    is String -> v.trim().toIntOrNull()
    else -> null
}

/**
 * Only a stored Boolean true counts; the string "true" or the number 1 both give false.
 */
fun Map<String, Any?>.boolOf(key: String): Boolean = this[key] == true

fun Map<String, Any?>.objOf(key: String): Map<String, Any?>? = asObject(this[key])

fun Map<String, Any?>.arrOf(key: String): List<Any?>? = asArray(this[key])

/** 按优先级尝试多个 key 取对象字段 */
fun Map<String, Any?>.firstObjOf(vararg keys: String): Map<String, Any?>? =
    keys.asSequence().mapNotNull { objOf(it) }.firstOrNull()

/** 按优先级尝试多个 key 取字符串字段 */
fun Map<String, Any?>.firstStrOf(vararg keys: String): String? =
    keys.asSequence().mapNotNull { strOf(it) }.firstOrNull()

/** 按优先级尝试多个 key 取整数字段 */
fun Map<String, Any?>.firstIntOf(vararg keys: String): Int? =
    keys.asSequence().mapNotNull { intOf(it) }.firstOrNull()

// Plain-call forms of the readers above, as ImportCodec and ImportHistory call them.
@JvmName("strOfPlain")
internal fun strOf(map: Map<String, Any?>, key: String): String? = map.strOf(key)
/**
 * Each plain form needs its own JVM name because an extension compiles to a static method taking
 * the receiver as its first parameter. Without the rename, it would share a signature with the
 * plain function of the same name in this file class.
 */
@JvmName("intOfPlain")
internal fun intOf(map: Map<String, Any?>, key: String): Int? = map.intOf(key)
@JvmName("boolOfPlain")
internal fun boolOf(map: Map<String, Any?>, key: String): Boolean = map.boolOf(key)
@JvmName("objOfPlain")
internal fun objOf(map: Map<String, Any?>, key: String): Map<String, Any?>? = map.objOf(key)
@JvmName("arrOfPlain")
internal fun arrOf(map: Map<String, Any?>, key: String): List<Any?>? = map.arrOf(key)
@JvmName("firstStrOfPlain")
internal fun firstStrOf(map: Map<String, Any?>, vararg keys: String): String? = map.firstStrOf(*keys)
@JvmName("firstIntOfPlain")
internal fun firstIntOf(map: Map<String, Any?>, vararg keys: String): Int? = map.firstIntOf(*keys)

/**
 * The cast does not check key types, so any Map is accepted as a string-keyed object.
 */
@Suppress("UNCHECKED_CAST")
fun asObject(value: Any?): Map<String, Any?>? =
    if (value is Map<*, *>) value as Map<String, Any?> else null

@Suppress("UNCHECKED_CAST")
fun asArray(value: Any?): List<Any?>? =
    if (value is List<*>) value as List<Any?> else null

/** 把周次字段（支持 [1,8,9] 或 "1-8"）展开为周列表 */
fun weekValuesOf(value: Any?, totalWeeks: Int?): List<Int> = when (value) {
    is List<*> -> value.flatMap {
        // Array elements are handled one by one: numbers are truncated to Int, strings are
        // expanded with totalWeeks, and other values are dropped. The pieces are concatenated
        // without deduplication or sorting.
        when (it) {
            is Number -> listOf(it.toInt())
            is String -> ImportWeeks.parseExpression(it, totalWeeks)
            else -> emptyList()
        }
    }
    is String -> ImportWeeks.parseExpression(value, totalWeeks)
    else -> emptyList()
}

/** 显式周次校验用：数组只保留能解析为整数的元素，字符串按严格表达式解析 */
fun weekValuesStrict(value: Any?): List<Int> = when (value) {
    is List<*> -> value.mapNotNull {
        // Numbers are truncated (2.5 gives 2), and other values are converted with toString and
        // trimmed. So "7" gives 7, while a range string such as "1-8" inside an array is dropped.
        when (it) {
            is Number -> it.toInt()
            null -> null
            else -> it.toString().trim().toIntOrNull()
        }
    }
    is String -> ImportWeeks.parseExpressionStrict(value)
    else -> emptyList()
}
