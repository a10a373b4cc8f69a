package com.cyrovio.schedule.core.data.sync

import java.security.MessageDigest
import java.util.Base64
import java.util.zip.CRC32

/** 把记录的类型、id、删除标记与 canonicalFields 编码为一行，以 \u001F 分隔。 */
fun canonicalRecordText(record: SyncRecord): String {
    val sb = StringBuilder()
    sb.append(record.kind.wire).append('\u001F')
    sb.append(record.id).append('\u001F')
    sb.append(if (record.deleted) '1' else '0')
    for ((key, value) in record.canonicalFields()) {
        sb.append('\u001F').append(escapeToken(key)).append('=').append(escapeToken(value))
    }
    return sb.toString()
}

/** 转义分隔符、换行、'=' 与反斜杠。 */
fun escapeToken(raw: String): String {
    val sb = StringBuilder(raw.length + 8)
    for (ch in raw) {
        when (ch) {
            '\\' -> sb.append("\\\\")
            '\u001F' -> sb.append("\\u")
            '\u001E' -> sb.append("\\s")
            '=' -> sb.append("\\e")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            else -> sb.append(ch)
        }
    }
    return sb.toString()
}

fun unescapeToken(raw: String): String {
    // When nothing is escaped, the input string itself is returned.
    if (raw.indexOf('\\') < 0) return raw
    val sb = StringBuilder(raw.length)
    var i = 0
    while (i < raw.length) {
        val ch = raw[i]
        if (ch == '\\' && i + 1 < raw.length) {
            // An unknown escape keeps both characters, and a trailing lone backslash is copied as
            // it is; for example, \e becomes = but \x stays \x.
            when (val next = raw[i + 1]) {
                '\\' -> sb.append('\\')
                'u' -> sb.append('\u001F')
                's' -> sb.append('\u001E')
                'e' -> sb.append('=')
                'n' -> sb.append('\n')
                'r' -> sb.append('\r')
                else -> { sb.append(ch); sb.append(next) }
            }
            i += 2
        } else {
            sb.append(ch)
            i += 1
        }
    }
    return sb.toString()
}

fun sha256Hex(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
    return hexOf(bytes)
}

fun crc32Hex(text: String): String {
    val crc = CRC32()
    crc.update(text.toByteArray(Charsets.UTF_8))
    // The CRC32 value is at most 0xFFFFFFFF, and toString drops leading zeros, so padding keeps
    // the width at 8; for example, 0x1a2b becomes 00001a2b.
    return crc.value.toString(16).padStart(8, '0')
}

private const val HEX = "0123456789abcdef"

fun hexOf(bytes: ByteArray): String {
    val sb = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        // Masking undoes sign extension, so byte -1 becomes 255 and prints as ff.
        val v = b.toInt() and 0xFF
        sb.append(HEX[v ushr 4])
        sb.append(HEX[v and 0x0F])
    }
    return sb.toString()
}

/** Base64 编码（含 `=` 填充）。 */
fun base64Encode(text: String): String =
    Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

/** Base64 解码；非法输入返回 null。 */
fun base64DecodeOrNull(text: String): String? = try {
    // Invalid Base64 makes the JDK decoder throw IllegalArgumentException, which turns into null;
    // decoded bytes that are not valid UTF-8 are replaced rather than rejected.
    String(Base64.getDecoder().decode(text.trim()), Charsets.UTF_8)
} catch (_: IllegalArgumentException) {
    null
}

/** 按 [width] 个字符分块，每块后追加换行；width <= 0 时原样返回。 */
fun foldText(text: String, width: Int = 76): String {
    if (width <= 0) return text
    val sb = StringBuilder()
    var i = 0
    while (i < text.length) {
        val end = (i + width).coerceAtMost(text.length)
        sb.append(text, i, end)
        // Every chunk, including the last, ends with a newline: abcde at width 2 gives ab, cd and
        // e, each followed by a newline, while empty text gives an empty string.
        sb.append('\n')
        i = end
    }
    return sb.toString()
}
