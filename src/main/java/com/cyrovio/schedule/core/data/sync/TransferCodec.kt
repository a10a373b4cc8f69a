/*
 * Turns sync records into a line-per-record payload and wraps it in a package whose first line is
 * FORMAT, followed by key=value header lines and a `--` line. parsePackage reverses this, checking
 * the declared row count, sha256, crc32 and expiry against the payload text. It collects every
 * error and returns a package only when there are none. encodePackage writes the package's
 * payload, checksum and crc exactly as stored, so they must already match the payload for parsing
 * to succeed. The transfer-code functions add a prefixed Base64 layer on top of the package text.
 */
package com.cyrovio.schedule.core.data.sync

import java.security.NoSuchAlgorithmException

/**
 * 传输包编码器 / 解码器。
 *
 * 格式：首行是格式标识 [FORMAT]，头部是单行 key=value，
 * `--` 行之后是按行分隔的正文载荷。
 */
public object TransferCodec {
    /**
     * Splits each payload line into exactly the seven positions that decodePayload reads by index.
     */
    private const val FIELD_SEP = '\u001F' // 单元素字段分隔
    private const val PAIR_SEP = '\u001E' // 字段值对分隔

    /**
     * fromTransferCode also accepts codes without this prefix.
     */
    public const val CODE_PREFIX: String = "TXP1:"

    /** 传输包首行标识。 */
    public const val FORMAT: String = "TXP/1"

    /** 默认一天的有效期毫秒。 */
    public const val DEFAULT_TTL_MILLIS: Long = 24L * 60L * 60L * 1000L

    /**
     * 将一组记录编码为正文载荷（一行一条）。
     */
    public fun encodePayload(records: List<SyncRecord>): String {
        val sb = StringBuilder()
        // Field order per line is kind, id, updatedAt, deleted, revision, origin device, fields,
        // and it must match the indices used in decodePayload.
        records.forEachIndexed { index, record ->
            if (index > 0) sb.append('\n')
            sb.append(record.kind.wire)
            sb.append(FIELD_SEP)
            sb.append(escapeToken(record.id))
            sb.append(FIELD_SEP)
            sb.append(record.updatedAt)
            sb.append(FIELD_SEP)
            // On decode, any value other than "1" reads as not deleted.
            sb.append(if (record.deleted) '1' else '0')
            sb.append(FIELD_SEP)
            sb.append(record.revision)
            sb.append(FIELD_SEP)
            sb.append(escapeToken(record.originDeviceId))
            sb.append(FIELD_SEP)
            sb.append(encodeFields(record.fields))
        }
        return sb.toString()
    }

    /** 将正文载荷还原为记录列表。空文本返回空列表。 */
    public fun decodePayload(payload: String): List<SyncRecord> {
        if (payload.isEmpty()) return emptyList()
        val records = mutableListOf<SyncRecord>()
        for (line in payload.split('\n')) {
            // Blank lines are skipped, so stray or trailing newlines add no records.
            if (line.isEmpty()) continue
            val parts = line.split(FIELD_SEP)
            // Lines with fewer than seven parts throw IllegalArgumentException, which parsePackage
            // reports as a body error. Any parts beyond the seventh are ignored.
            require(parts.size >= 7) { "" + parts.size }
            records += SyncRecord(
                id = unescapeToken(parts[1]),
                kind = SyncEntityKind.fromWire(parts[0]),
                updatedAt = parts[2].toLongOrNull() ?: 0L,
                deleted = parts[3] == "1",
                revision = parts[4].toLongOrNull() ?: 0L,
                originDeviceId = unescapeToken(parts[5]),
                fields = decodeFields(parts[6]),
            )
        }
        return records
    }

    /** 将整个传输包编码为“标题 + 正文”文本。 */
    public fun encodePackage(pkg: TransferPackage): String {
        val sb = StringBuilder(FORMAT).append("\nid=")
        sb.append(escapeToken(pkg.id)).append("\nschema=")
        sb.append(pkg.schemaVersion).append("\nscope=")
        sb.append(pkg.scope.name).append("\nfrom=")
        sb.append(escapeToken(pkg.sourceDeviceId)).append("\nname=")
        sb.append(escapeToken(pkg.sourceDeviceName)).append("\ntarget=")
        sb.append(escapeToken(pkg.targetDeviceHint)).append("\ncreated=")
        sb.append(pkg.createdAt).append("\nexpires=")
        sb.append(pkg.expiresAt).append("\nrows=")
        // The rows value is taken from records.size, while the payload is written separately, so
        // the two must agree.
        sb.append(pkg.records.size).append("\nsha256=")
        sb.append(pkg.checksum).append("\ncrc32=")
        sb.append(pkg.crc).append("\nnote=")
        // Everything after the `--` line is the payload, copied verbatim.
        sb.append(escapeToken(pkg.note)).append("\n--\n")
        sb.append(pkg.payload)
        return sb.toString()
    }

    /** 将“标题 + 正文”文本解析为传输包，带完整性与格式校验。 */
    @Throws(NoSuchAlgorithmException::class)
    public fun parsePackage(text: String): TransferParseResult {
        val errors = mutableListOf<String>()
        val notes = mutableListOf<String>()
        // Only line breaks are trimmed at the end: the payload may end in a \u001E/\u001F separator (an empty
        // last field), which trim() counts as whitespace and would cut, breaking the checksum.
        val content = text.trimStart().trimEnd('\n', '\r')
        if (content.isEmpty()) {
            return TransferParseResult(false, null, listOf("传输内容为空"), emptyList())
        }
        val lines = content.split('\n')
        // Trimming lets a trailing carriage return or spaces on the marker line still match.
        val first = lines.first().trim()
        if (first != FORMAT) {
            return TransferParseResult(false, null, listOf("不是本应用的传输包（缺少 TXP/1 标识）"), emptyList())
        }
        // 从第 2 行起解析头部 key=value，直到遇到 `--` 分隔符。
        val header = mutableMapOf<String, String>()
        var sepIndex = -1
        for (i in 1 until lines.size) {
            val line = lines[i]
            // Header lines without '=' are ignored, and a repeated key keeps its last value.
            if (line.trim() == "--") {
                sepIndex = i + 1
                break
            }
            val idx = line.indexOf('=')
            // Keys must be non-empty, and the value keeps everything after the first '=', so
            // values may contain '='.
            if (idx > 0) {
                header[line.substring(0, idx)] = line.substring(idx + 1)
            }
        }
        if (sepIndex < 0) {
            return TransferParseResult(false, null, listOf(""), emptyList())
        }
        // Rejoining with '\n' rebuilds the payload text, minus the trailing line breaks stripped
        // earlier, so the hashes cover the same text the sender hashed.
        val payload = lines.subList(sepIndex, lines.size).joinToString("\n")

        val schemaVersion = header["schema"]?.toIntOrNull()
        if (schemaVersion == null) errors += ""
        // A missing scope defaults to Full. An unknown name makes valueOf throw, which becomes
        // null here.
        val scope = runCatching { TransferScope.valueOf(header["scope"] ?: "Full") }.getOrNull()
        if (scope == null) errors += "未知的传输范围：${header["scope"]}"

        val records = try {
            decodePayload(payload)
        } catch (e: IllegalArgumentException) {
            errors += "正文格式错误：${e.message}"
            emptyList()
        }
        // 记录数校验
        val rowsDeclared = header["rows"]?.toIntOrNull()
        // A missing or non-numeric rows value skips this check. For example, rows=3 with two
        // decoded lines is an error.
        if (rowsDeclared != null && rowsDeclared != records.size) {
            errors += "记录数不符（声明 " + rowsDeclared + "" + records.size + ""
        }
        // 校验和校验
        val checksumDeclared = header["sha256"].orEmpty()
        val recomputed = sha256Hex(payload)
        // An absent or empty sha256 skips the comparison, so the checksum is optional. crc32 below
        // works the same way.
        if (checksumDeclared.isNotEmpty() && checksumDeclared != recomputed) {
            errors += "校验和不匹配，内容可能已损坏或被改动"
        }
        // CRC32 辅助
        val crcDeclared = header["crc32"].orEmpty()
        val recomputedCrc = crc32Hex(payload)
        if (crcDeclared.isNotEmpty() && crcDeclared != recomputedCrc) {
            errors += ""
        }
        // 有效期校验
        val created = header["created"]?.toLongOrNull() ?: 0L
        val expires = header["expires"]?.toLongOrNull() ?: 0L
        // expires 为 0 表示未设置有效期，不参与校验。
        if (expires >= 1L && expires < created) {
            errors += "有效期早于创建时间，传输包不合法"
        }
        // This note is added only for an otherwise valid but empty package.
        if (records.isEmpty() && errors.isEmpty()) {
            notes += "传输包内没有任何记录"
        }
        if (errors.isNotEmpty()) {
            return TransferParseResult(false, null, errors, notes)
        }
        // Absent header keys fall back to empty or default values. The stored checksum and crc are
        // the recomputed ones.
        val pkg = TransferPackage(
            id = unescapeToken(header["id"] ?: ""),
            schemaVersion = schemaVersion ?: 0,
            scope = scope ?: TransferScope.Full,
            sourceDeviceId = unescapeToken(header["from"] ?: ""),
            sourceDeviceName = unescapeToken(header["name"] ?: ""),
            targetDeviceHint = unescapeToken(header["target"] ?: ""),
            createdAt = created,
            expiresAt = expires,
            records = records,
            payload = payload,
            checksum = recomputed,
            crc = recomputedCrc,
            note = unescapeToken(header["note"] ?: ""),
        )
        return TransferParseResult(true, pkg, emptyList(), notes)
    }

    /**
     * 包装成一段 Base64 短文本形式，便于复制传递。
     */
    public fun toTransferCode(pkg: TransferPackage): String {
        val raw = encodePackage(pkg)
        return CODE_PREFIX + base64Encode(raw)
    }

    /** 从上面的短文本形式还原为传输包。 */
    @Throws(NoSuchAlgorithmException::class)
    public fun fromTransferCode(code: String): TransferParseResult {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return TransferParseResult(false, null, listOf(""), emptyList())
        val body = if (trimmed.startsWith(CODE_PREFIX)) {
            trimmed.removePrefix(CODE_PREFIX)
        } else {
            trimmed
        }
        // A body that fails Base64 decoding yields null and a single error.
        val raw = base64DecodeOrNull(body)
            ?: return TransferParseResult(false, null, listOf("传输码不是合法的 Base64 文本"), emptyList())
        // The decoded text still goes through every parsePackage check.
        return parsePackage(raw)
    }

    private fun encodeFields(fields: Map<String, String>): String {
        val sb = StringBuilder()
        // 按键排序，使编码结果稳定。
        fields.toSortedMap().forEach { (k, v) ->
            if (sb.isNotEmpty()) sb.append(PAIR_SEP)
            sb.append(escapeToken(k))
            sb.append(PAIR_SEP)
            sb.append(escapeToken(v))
        }
        return sb.toString()
    }

    private fun decodeFields(raw: String): Map<String, String> {
        // An empty map encodes to an empty string, so it round-trips through here.
        if (raw.isEmpty()) return emptyMap()
        val parts = raw.split(PAIR_SEP)
        val fields = mutableMapOf<String, String>()
        var i = 0
        // Parts are taken two at a time. For example, "a␞1␞b" gives a=1, and b is handled below.
        while (i + 1 < parts.size) {
            fields[unescapeToken(parts[i])] = unescapeToken(parts[i + 1])
            i += 2
        }
        // With an odd number of parts, the leftover key maps to an empty string.
        if (parts.size % 2 == 1) {
            fields[unescapeToken(parts.last())] = ""
        }
        return fields
    }
}
