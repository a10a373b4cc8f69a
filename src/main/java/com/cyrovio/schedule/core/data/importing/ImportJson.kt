package com.cyrovio.schedule.core.data.importing

/**
 * 导入、备份与缓存共用的最小 JSON 编解码（纯 Kotlin）。
 *
 * 解析结果：对象为保持键序的 Map<String, Any?>，数组为 List<Any?>，整数为 Long（超出范围时为
 * Double），小数为 Double，另有 String、Boolean 与 null。语法错误抛 IllegalArgumentException。
 */
object ImportJson {

    fun parse(text: String): Any? {
        val reader = Reader(text)
        reader.skipWs()
        val value = reader.value()
        reader.skipWs()
        require(reader.atEnd()) { reader.error("多余的内容") }
        return value
    }

    fun parseObject(text: String): Map<String, Any?> =
        asObject(parse(text)) ?: throw IllegalArgumentException("JSON 顶层不是对象")

    fun parseArray(text: String): List<Any?> =
        asArray(parse(text)) ?: throw IllegalArgumentException("JSON 顶层不是数组")

    /** 去掉首尾空白后以 `{` 开头、`}` 结尾。 */
    fun looksLikeJsonObject(text: String): Boolean {
        val t = text.trim()
        return t.startsWith("{") && t.endsWith("}")
    }

    /** [text] 的 UTF-8 字节数（不分配字节数组）。 */
    fun utf8Size(text: String): Int {
        var size = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            size += when {
                c.code < 0x80 -> 1
                c.code < 0x800 -> 2
                Character.isHighSurrogate(c) && i + 1 < text.length && Character.isLowSurrogate(text[i + 1]) -> { i++; 4 }
                else -> 3
            }
            i++
        }
        return size
    }

    /** 序列化：Map/Iterable/Array/String/Number/Boolean/Enum/null，其余按 toString 写成字符串。 */
    fun write(value: Any?): String = StringBuilder().also { writeTo(it, value) }.toString()

    private fun writeTo(sb: StringBuilder, value: Any?) {
        when (value) {
            null -> sb.append("null")
            is String -> quote(sb, value)
            is Boolean -> sb.append(value)
            is Double, is Float -> {
                val d = (value as Number).toDouble()
                when {
                    !d.isFinite() -> sb.append("null")
                    d == Math.rint(d) && kotlin.math.abs(d) < 1e15 -> sb.append(d.toLong())
                    else -> sb.append(d)
                }
            }
            is Number -> sb.append(value.toLong())
            is Enum<*> -> quote(sb, value.name)
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, v) in value) {
                    if (!first) sb.append(',')
                    first = false
                    quote(sb, k.toString())
                    sb.append(':')
                    writeTo(sb, v)
                }
                sb.append('}')
            }
            is Iterable<*> -> writeList(sb, value)
            is Array<*> -> writeList(sb, value.asIterable())
            is IntArray -> writeList(sb, value.asIterable())
            is LongArray -> writeList(sb, value.asIterable())
            else -> quote(sb, value.toString())
        }
    }

    private fun writeList(sb: StringBuilder, items: Iterable<*>) {
        sb.append('[')
        var first = true
        for (item in items) {
            if (!first) sb.append(',')
            first = false
            writeTo(sb, item)
        }
        sb.append(']')
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c.code < 0x20) sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var pos = 0

        fun atEnd() = pos >= s.length

        fun error(what: String) = "JSON 第 ${pos + 1} 个字符处$what"

        fun skipWs() {
            while (pos < s.length && (s[pos] == ' ' || s[pos] == '\n' || s[pos] == '\r' || s[pos] == '\t' || s[pos] == '\uFEFF')) pos++
        }

        fun value(): Any? {
            require(pos < s.length) { error("意外结束") }
            return when (val c = s[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (c == '-' || c in '0'..'9') num() else throw IllegalArgumentException(error("无法识别的字符 '$c'"))
            }
        }

        private fun literal(word: String, result: Any?): Any? {
            require(s.startsWith(word, pos)) { error("无法识别的字面量") }
            pos += word.length
            return result
        }

        private fun obj(): Map<String, Any?> {
            pos++
            val map = LinkedHashMap<String, Any?>()
            skipWs()
            if (pos < s.length && s[pos] == '}') { pos++; return map }
            while (true) {
                skipWs()
                require(pos < s.length && s[pos] == '"') { error("缺少键名") }
                val key = str()
                skipWs()
                require(pos < s.length && s[pos] == ':') { error("缺少冒号") }
                pos++
                skipWs()
                map[key] = value()
                skipWs()
                require(pos < s.length) { error("对象未闭合") }
                when (s[pos]) {
                    ',' -> pos++
                    '}' -> { pos++; return map }
                    else -> throw IllegalArgumentException(error("缺少逗号"))
                }
            }
        }

        private fun arr(): List<Any?> {
            pos++
            val list = ArrayList<Any?>()
            skipWs()
            if (pos < s.length && s[pos] == ']') { pos++; return list }
            while (true) {
                skipWs()
                list += value()
                skipWs()
                require(pos < s.length) { error("数组未闭合") }
                when (s[pos]) {
                    ',' -> pos++
                    ']' -> { pos++; return list }
                    else -> throw IllegalArgumentException(error("缺少逗号"))
                }
            }
        }

        private fun str(): String {
            pos++
            val sb = StringBuilder()
            while (true) {
                require(pos < s.length) { error("字符串未闭合") }
                val c = s[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        require(pos < s.length) { error("转义未完成") }
                        when (val e = s[pos++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                require(pos + 4 <= s.length) { error("\\u 转义不完整") }
                                sb.append(s.substring(pos, pos + 4).toIntOrNull(16)?.toChar()
                                    ?: throw IllegalArgumentException(error("\\u 转义非法")))
                                pos += 4
                            }
                            else -> throw IllegalArgumentException(error("非法转义 \\$e"))
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun num(): Any {
            val start = pos
            if (s[pos] == '-') pos++
            while (pos < s.length && (s[pos].isDigit() || s[pos] in ".eE+-")) pos++
            val text = s.substring(start, pos)
            val isInt = text.none { it == '.' || it == 'e' || it == 'E' }
            if (isInt) text.toLongOrNull()?.let { return it }
            return text.toDoubleOrNull()?.takeIf { it.isFinite() }
                ?: throw IllegalArgumentException(error("数字非法 $text"))
        }
    }
}
