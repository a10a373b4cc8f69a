package com.cyrovio.schedule.core.data.remote

/**
 * 解析后的响应树（Map / List / String / Number / Boolean / null），按点分路径取值，
 * 如 `data.list`。取不到或类型不符时给出空值，由 [PageDecoder] 决定回退。
 */
class Payload(val raw: Any?) {

    private fun at(path: String): Any? {
        var cur: Any? = raw
        for (key in path.split('.')) {
            cur = (cur as? Map<*, *>)?.get(key) ?: return null
        }
        return cur
    }

    fun has(path: String): Boolean {
        var cur: Any? = raw
        for (key in path.split('.')) {
            val map = cur as? Map<*, *> ?: return false
            if (!map.containsKey(key)) return false
            cur = map[key]
        }
        return true
    }

    /** 列表中的每一项各包成一个 [Payload]；不是列表时为空。 */
    fun list(path: String): List<Payload> = (at(path) as? List<*>)?.map { Payload(it) }.orEmpty()

    fun str(path: String): String? = at(path)?.let { if (it is Double && it == Math.floor(it)) it.toLong().toString() else it.toString() }

    fun bool(path: String): Boolean? = when (val v = at(path)) {
        is Boolean -> v
        is String -> v.toBooleanStrictOrNull()
        is Number -> v.toInt() != 0
        else -> null
    }

    fun int(path: String): Int? = when (val v = at(path)) {
        is Number -> v.toInt()
        is String -> v.toIntOrNull()
        else -> null
    }

    override fun toString(): String = PayloadCodec.write(raw)
}

/** [Payload] 与 JSON 文本互转（仅用标准库）。 */
object PayloadCodec {

    fun parse(text: String): Payload = Payload(Reader(text).run { val v = value(); skipWs(); v })

    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is Payload -> append(sb, v.raw)
            is String -> quote(sb, v)
            is Boolean, is Int, is Long -> sb.append(v)
            is Number -> { val d = v.toDouble(); if (d == Math.floor(d) && !d.isInfinite()) sb.append(d.toLong()) else sb.append(d) }
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { i, (k, x) -> if (i > 0) sb.append(','); quote(sb, k.toString()); sb.append(':'); append(sb, x) }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, x -> if (i > 0) sb.append(','); append(sb, x) }
                sb.append(']')
            }
            else -> quote(sb, v.toString())
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\""); '\\' -> sb.append("\\\\"); '\n' -> sb.append("\\n"); '\r' -> sb.append("\\r"); '\t' -> sb.append("\\t")
            else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var i = 0
        fun skipWs() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun value(): Any? {
            skipWs()
            require(i < s.length) { "JSON 意外结束" }
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) num() else throw JsonParseException("无法解析的字符 '$c'（位置 $i）")
            }
        }
        fun word(w: String, v: Any?): Any? { if (!s.startsWith(w, i)) throw JsonParseException("无法解析（位置 $i）"); i += w.length; return v }
        fun num(): Number {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(start, i)
            return t.toLongOrNull() ?: t.toDoubleOrNull() ?: throw JsonParseException("数字格式错误：$t")
        }
        fun str(): String {
            val sb = StringBuilder(); i++
            while (i < s.length && s[i] != '"') {
                if (s[i] == '\\' && i + 1 < s.length) {
                    when (val e = s[i + 1]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r'); 'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                        'u' -> { sb.append(s.substring(i + 2, i + 6).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                    i += 2
                } else sb.append(s[i++])
            }
            if (i >= s.length) throw JsonParseException("字符串未结束")
            i++
            return sb.toString()
        }
        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>(); i++; skipWs()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                skipWs(); val k = str(); skipWs()
                if (i >= s.length || s[i] != ':') throw JsonParseException("缺少冒号（位置 $i）")
                i++; m[k] = value(); skipWs()
                if (i < s.length && s[i] == ',') { i++; continue }
                if (i < s.length && s[i] == '}') { i++; return m }
                throw JsonParseException("对象未结束（位置 $i）")
            }
        }
        fun arr(): List<Any?> {
            val l = ArrayList<Any?>(); i++; skipWs()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l += value(); skipWs()
                if (i < s.length && s[i] == ',') { i++; continue }
                if (i < s.length && s[i] == ']') { i++; return l }
                throw JsonParseException("数组未结束（位置 $i）")
            }
        }
    }
}
