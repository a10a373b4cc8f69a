/*
 * Defines the `AHUTBK` backup package protocol: limits, payload entry naming, SHA-256 hex hashing,
 * instant conversion, path rules and strict manifest decoding. `decode(text)` checks the size
 * first, then parses the JSON through `ImportJson`. Typed field helpers reject missing, null or
 * wrongly typed values, and the results are checked for range and count before the code builds a
 * `BackupManifest`. It then cross-checks `totalBytes` and finally runs `validate`, which is public
 * so a manifest built without `decode` gets the same semantic checks. Every failure goes through
 * `reject`, so callers only need to handle `BackupFormatException`.
 */
package com.cyrovio.schedule.core.data.backup

import com.cyrovio.schedule.core.data.importing.ImportJson
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * 备份文件（格式 `AHUTBK`，schema v2）的协议常量与清单编解码。
 *
 * 拒绝文案统一以「，整份备份文件已拒绝。」作尾句。
 */
object BackupFormat {

    /** 清单 format 字段。 */
    const val FORMAT_TAG = "AHUTBK"

    /** 包结构版本；清单 version 必须等于此值。 */
    const val VERSION = 2

    /** 支持的最高 schema 版本；清单 schemaVersion 必须在 1..此值 之间。 */
    const val SCHEMA_VERSION = 2

    /** 清单条目数上限。 */
    const val MAX_ENTRIES = 512

    /** 单条目字节上限。 */
    const val MAX_ENTRY_BYTES = 8L * 1024L * 1024L

    /** 包内 `manifest.json` 的固定保留名（payload 条目路径不得与之冲突）。 */
    const val MANIFEST_PATH = "manifest.json"

    /** 清单字节体积上限；超出直接拒绝。 */
    const val MAX_MANIFEST_BYTES = 1L * 1024L * 1024L

    /** 全部条目字节数的累计上限；超出直接拒绝。 */
    const val MAX_TOTAL_BYTES = 64L * 1024L * 1024L

    /** 条目 path 最大 UTF-8 字节数。 */
    const val MAX_PATH_UTF8 = 1024

    /** 条目 path 最大字符数；与 [MAX_PATH_UTF8] 共同限制路径长度。 */
    const val MAX_PATH_CHARS = 240

    /** 包内 payload 条目的固定前缀（与相对 path 一一对应）。 */
    const val PAYLOAD_PREFIX = "data/"

    /** 统一拒绝尾句。 */
    const val REJECT_SUFFIX = "，整份备份文件已拒绝。"

    /**
     * `matches` needs the whole string to be exactly 64 hex digits of either case. `decode`
     * lowercases before `validate`, but a manifest passed straight to `validate` may carry
     * uppercase digits.
     */
    private val SHA_HEX = Regex("[0-9a-fA-F]{64}")
    /**
     * Lowercase digits, so `sha256` output matches the lowercased `sha256` values that `decode`
     * stores.
     */
    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * Returns `Nothing`, so it works on the right of `?:` and smart-casts after checks such as `v
     * !is String` in the field helpers.
     */
    fun reject(detail: String): Nothing =
        throw BackupFormatException("$detail$REJECT_SUFFIX")

    /** SHA-256 十六进制小写串。 */
    fun sha256(data: ByteArray): String {
        // Gets a fresh `MessageDigest` on each call, so concurrent calls share no digest state.
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        val hex = CharArray(digest.size * 2)
        for (i in digest.indices) {
            // The mask turns a signed byte into 0..255, so byte -1 becomes 255 and writes "ff".
            // Byte 0x3A writes the high nibble then the low one, giving "3a".
            val b = digest[i].toInt() and 0xFF
            hex[i * 2] = HEX[b ushr 4]
            hex[i * 2 + 1] = HEX[b and 0x0F]
        }
        return String(hex)
    }

    /** 毫秒时间戳 → ISO-8601 瞬时字符串（UTC instant，'Z' 结尾）。 */
    fun isoOf(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).toString()

    /**
     * ISO-8601 瞬时字符串 → 毫秒时间戳；解析失败或溢出一律视为非法（null）。
     */
    fun parseIso(text: String): Long? = try {
        // `toEpochMilli` throws `ArithmeticException` when the instant lies outside the
        // long-millisecond range, and it drops sub-millisecond digits, so "…00.0005Z" yields the
        // same millis as "…00Z".
        val t = Instant.parse(text)
        t.toEpochMilli()
    } catch (e: DateTimeParseException) {
        null
    } catch (e: ArithmeticException) {
        null
    }

    /**
     * 相对路径字段词法校验（防目录穿越）。规则：
     * - 字符串非空、无首尾空白、非 `.`/`..`、非绝对/尾斜、无反斜杠/冒号/空字符/控制字符；
     * - 每段为非空且不等于 `.` / `..`；
     * - 字符数 ≤ [MAX_PATH_CHARS]，UTF-8 编码字节数 ≤ [MAX_PATH_UTF8]。
     */
    fun isSafePath(path: String): Boolean {
        // Length is counted in UTF-16 chars, so a surrogate pair counts as two toward the 240
        // limit.
        if (path.isEmpty() || path.length > MAX_PATH_CHARS) return false
        // `trim` strips every char up to U+0020 at both ends, so a leading space or tab rejects
        // the path.
        if (path != path.trim()) return false
        // A leading "/" marks an absolute path. A trailing "/" would also leave an empty last
        // segment for the loop below.
        if (path == "." || path == ".." || path.startsWith("/") || path.endsWith("/")) return false
        if (path.contains('\\') || path.contains(':') || path.contains('\u0000')) return false
        // `isISOControl` covers U+0000–U+001F and U+007F–U+009F.
        for (ch in path) {
            if (ch.isISOControl()) return false
        }
        if (utf8Length(path) > MAX_PATH_UTF8) return false
        // `split` keeps empty pieces, so "a//b" is rejected through its empty segment, and
        // "a/../b" through "..".
        for (segment in path.split('/')) {
            if (segment.isEmpty() || segment == "." || segment == "..") return false
        }
        return true
    }

    /** 相对 path → 包内条目名（`data/<path>`）。 */
    fun archiveEntryName(path: String): String = PAYLOAD_PREFIX + path

    /**
     * 包内条目名 → payload 相对 path；非 payload 条目返回 null。
     * 此处只做前缀剥离。
     */
    fun payloadPathOf(entryName: String): String? {
        // The name needs at least one char after the prefix, so "data/" alone gives null, while
        // "data/prefs/a.json" gives "prefs/a.json", the inverse of `archiveEntryName`. The
        // remainder is not run through `isSafePath` here.
        if (!entryName.startsWith(PAYLOAD_PREFIX) || entryName.length <= PAYLOAD_PREFIX.length) return null
        return entryName.substring(PAYLOAD_PREFIX.length)
    }

    /**
     * 解析并严格校验清单：manifest 尺寸 → manifest JSON 合法 → manifest 字段。
     * 任何问题都以 [reject] 拒绝。
     */
    fun decode(bytes: ByteArray): BackupManifest = decode(String(bytes, Charsets.UTF_8))

    /**
     * `decode(bytes)` builds the text with `String(bytes, UTF_8)`, which replaces malformed byte
     * sequences instead of failing.
     */
    fun decode(text: String): BackupManifest {
        // 1) 体积门禁先于 JSON 解析。
        val utf8Size = ImportJson.utf8Size(text)
        // The limit is 1,048,576 bytes and is checked before `parseObject`, so oversized text
        // never reaches the parser.
        if (utf8Size > MAX_MANIFEST_BYTES) {
            reject("清单体积为 $utf8Size 字节，超过上限 $MAX_MANIFEST_BYTES 字节")
        }

        // 2) JSON 解析（任何畸形 JSON 都变成确定的 reject）。
        val json = try {
            ImportJson.parseObject(text)
        } catch (e: Exception) {
            // Any parser exception becomes a rejection, and its class simple name stands in when
            // it carries no message.
            reject("清单不是完整合法的 JSON（${e.message ?: e.javaClass.simpleName}）")
        }

        // 3) 清单字段提取与类型校验。
        val format = strField(json, "format", "清单", allowBlank = false)
        val version = longField(json, "version", "清单")
        val createdAt = longField(json, "createdAt", "清单")
        val createdAtIso = strField(json, "createdAtIso", "清单", allowBlank = false)
        val appId = strField(json, "appId", "清单", allowBlank = false)
        val appVersion = strField(json, "appVersion", "清单", allowBlank = false)
        val deviceLabel = strField(json, "deviceLabel", "清单", allowBlank = true)
        val schemaVersion = longField(json, "schemaVersion", "清单")
        val entryCount = longField(json, "entryCount", "清单")
        val totalBytes = longField(json, "totalBytes", "清单")
        val secretsRedacted = boolField(json, "secretsRedacted", "清单")
        val secretsRedactedCount = longField(json, "secretsRedactedCount", "清单")
        val entriesField = listField(json, "entries", "清单")

        // 4) 转为 Int 前的范围检查（0..Int.MAX_VALUE）。
        if (version < 0 || version > Int.MAX_VALUE) {
            reject("清单字段 version 超出范围：$version")
        }
        if (schemaVersion < 0 || schemaVersion > Int.MAX_VALUE) {
            reject("清单字段 schemaVersion 超出范围：$schemaVersion")
        }
        if (secretsRedactedCount < 0 || secretsRedactedCount > Int.MAX_VALUE) {
            reject("清单字段 secretsRedactedCount 超出范围：$secretsRedactedCount")
        }

        // 5) 条目数上限 + entryCount 一致性。
        if (entriesField.size > MAX_ENTRIES) {
            reject("清单条目数为 ${entriesField.size}，超过上限 $MAX_ENTRIES 条")
        }
        // A declared `entryCount` of 3 with two array elements is rejected.
        if (entryCount != entriesField.size.toLong()) {
            reject("清单字段 entryCount 为 $entryCount，但 entries 实际有 ${entriesField.size} 条")
        }

        // 6) 逐条目解析 + kind 枚举校验，sha256 归一化为小写。
        val entries = ArrayList<BackupEntry>(entriesField.size)
        entriesField.forEachIndexed { index, raw ->
            val where = "清单 entries[$index]"
            // The `where` prefix, such as "清单 entries[2]", puts the index into every message for
            // that entry.
            val obj = asStringMap(raw) ?: reject("$where 必须是对象")
            val path = strField(obj, "path", where, allowBlank = false)
            val bytes = longField(obj, "bytes", where)
            val sha256Hex = strField(obj, "sha256", where, allowBlank = false)
            val kindWire = strField(obj, "kind", where, allowBlank = false)
            val kind = BackupEntryKind.fromWire(kindWire)
                ?: reject("$where 的字段 kind 未知（\"$kindWire\"），只支持 preferences / file / meta")
            // `Locale.US` keeps lowercasing independent of the default locale. The path is kept as
            // written and is checked later in `validate`.
            entries.add(BackupEntry(path, bytes, sha256Hex.lowercase(Locale.US), kind))
        }

        val manifest = BackupManifest(
            format = format,
            version = version.toInt(),
            createdAt = createdAt,
            createdAtIso = createdAtIso,
            appId = appId,
            appVersion = appVersion,
            deviceLabel = deviceLabel,
            schemaVersion = schemaVersion.toInt(),
            entries = entries,
            secretsRedacted = secretsRedacted,
            secretsRedactedCount = secretsRedactedCount.toInt(),
        )

        // 7) totalBytes 与条目实际大小合计一致。
        if (totalBytes != manifest.totalBytes) {
            reject(
                "清单字段 totalBytes 为 $totalBytes，但条目大小合计为 ${manifest.totalBytes}",
            )
        }

        // 8) 公开结构校验：字段语义与条目全量校验。
        validate(manifest)

        return manifest
    }

    /**
     * 公开结构校验：format、version、schemaVersion、时间戳、app 身份字符串、
     * secretsRedacted 一致性以及每个条目的路径、大小与校验和。
     */
    fun validate(manifest: BackupManifest) {
        // Holds every semantic rule, and `decode` calls it last. It assumes the fields are already
        // typed and does not repeat the JSON checks.
        if (manifest.format != FORMAT_TAG) {
            reject("清单字段 format 必须是 \"$FORMAT_TAG\"，实际是 \"${manifest.format}\"")
        }
        if (manifest.version != VERSION) {
            reject("清单字段 version 必须是 $VERSION，实际是 ${manifest.version}")
        }
        // Only 1 and 2 are accepted now; 0 or 3 is rejected with an upgrade hint.
        if (manifest.schemaVersion < 1 || manifest.schemaVersion > SCHEMA_VERSION) {
            reject(
                "清单 schemaVersion 为 ${manifest.schemaVersion}，仅支持 1..$SCHEMA_VERSION；" +
                    "请升级应用",
            )
        }
        if (manifest.createdAt <= 0L) {
            reject("清单字段 createdAt 必须是正数，实际是 ${manifest.createdAt}")
        }
        val isoMs = parseIso(manifest.createdAtIso)
            ?: reject("清单字段 createdAtIso 不是合法的 ISO-8601 时间（\"${manifest.createdAtIso}\"）")
        // The ISO text must map to exactly `createdAt`, so 1000 needs "1970-01-01T00:00:01Z",
        // which is what `isoOf(1000)` produces.
        if (isoMs != manifest.createdAt) {
            reject("清单字段 createdAtIso（$isoMs）与 createdAt（${manifest.createdAt}）不一致")
        }
        // Lengths are counted in UTF-16 chars. `deviceLabel` may be blank but still may not hold
        // control chars.
        validateText("appId", manifest.appId, 200, allowBlank = false)
        validateText("appVersion", manifest.appVersion, 100, allowBlank = false)
        validateText("deviceLabel", manifest.deviceLabel, 200, allowBlank = true)
        // Together with the next check, this makes `secretsRedacted` true exactly when the count
        // is above zero.
        if (manifest.secretsRedacted && manifest.secretsRedactedCount <= 0) {
            reject(
                "清单声明 secretsRedacted=true，但 secretsRedactedCount=${manifest.secretsRedactedCount}",
            )
        }
        if (!manifest.secretsRedacted && manifest.secretsRedactedCount != 0) {
            reject(
                "清单声明 secretsRedacted=false，但 secretsRedactedCount=${manifest.secretsRedactedCount}",
            )
        }
        // Repeated here because `validate` can receive manifests that did not come from `decode`.
        if (manifest.entries.size > MAX_ENTRIES) {
            reject("清单条目数为 ${manifest.entries.size}，超过上限 $MAX_ENTRIES 条")
        }
        // Duplicates are matched as exact strings, so "a/b" and "A/B" both pass.
        val seen = HashSet<String>()
        var total = 0L
        for (entry in manifest.entries) {
            if (entry.path == MANIFEST_PATH) {
                reject("条目路径不得使用保留名 \"$MANIFEST_PATH\"")
            }
            if (!isSafePath(entry.path)) {
                reject("条目路径非法（\"${entry.path}\"）：必须是相对路径，不能为空、不能含 .. 或反斜杠/冒号")
            }
            if (!seen.add(entry.path)) {
                reject("清单中出现重复条目路径 \"${entry.path}\"")
            }
            // `decode` accepts any integral `bytes` value, so negative sizes are caught only here.
            if (entry.bytes < 0) {
                reject("条目 \"${entry.path}\" 的 bytes 不能为负数（${entry.bytes}）")
            }
            if (entry.bytes > MAX_ENTRY_BYTES) {
                reject("条目 \"${entry.path}\" 大小为 ${entry.bytes} 字节，超过单条上限 $MAX_ENTRY_BYTES 字节")
            }
            if (!SHA_HEX.matches(entry.sha256)) {
                reject("条目 \"${entry.path}\" 的 sha256 必须是 64 位十六进制，实际是 \"${entry.sha256}\"")
            }
            // The running total is checked after each entry and uses `>`, so eight 8 MiB entries,
            // exactly 64 MiB, pass. A ninth non-empty entry is then rejected.
            total += entry.bytes
            if (total > MAX_TOTAL_BYTES) {
                reject("清单累计 $total 字节，超过总大小上限 $MAX_TOTAL_BYTES 字节")
            }
        }
    }

    /** 校验文本字段：按 [allowBlank] 决定是否允许空白 + 最大长 [maxLen] + 排除控制字符 */
    private fun validateText(field: String, value: String, maxLen: Int, allowBlank: Boolean) {
        // Blankness is checked before length, so an empty required field reports "不能为空".
        if (!allowBlank && value.isBlank()) reject("清单字段 $field 不能为空")
        if (value.length > maxLen) reject("清单字段 $field 长度为 ${value.length}，超过上限 $maxLen")
        for (ch in value) if (ch.isISOControl()) reject("清单字段 $field 含控制字符")
    }

    // ── 字段提取（缺字段 / null / 类型错 → reject）────────────────────────

    private fun strField(obj: Map<String, Any?>, key: String, where: String, allowBlank: Boolean): String {
        // `containsKey` separates an absent key from an explicit JSON null, and each case gets its
        // own message.
        if (!obj.containsKey(key)) reject("$where 缺少字段 $key")
        val v = obj[key] ?: reject("$where 的字段 $key 不能为 null")
        if (v !is String) reject("$where 的字段 $key 必须是字符串，实际是${typeName(v)}")
        if (!allowBlank && v.isBlank()) reject("$where 的字段 $key 不能为空")
        return v
    }

    private fun longField(obj: Map<String, Any?>, key: String, where: String): Long {
        if (!obj.containsKey(key)) reject("$where 缺少字段 $key")
        val v = obj[key] ?: reject("$where 的字段 $key 不能为 null")
        if (v !is Number) reject("$where 的字段 $key 必须是整数，实际是${typeName(v)}")
        val asLong = v.toLong()
        // Accepts any `Number` whose double value equals its truncated long: 3.0 becomes 3, while
        // 3.5 truncates to 3, compares 3.0 ≠ 3.5 and is rejected.
        if (v.toDouble() != asLong.toDouble()) {
            reject("$where 的字段 $key 必须是整数，实际是 $v")
        }
        return asLong
    }

    private fun boolField(obj: Map<String, Any?>, key: String, where: String): Boolean {
        if (!obj.containsKey(key)) reject("$where 缺少字段 $key")
        val v = obj[key] ?: reject("$where 的字段 $key 不能为 null")
        if (v !is Boolean) reject("$where 的字段 $key 必须是布尔值，实际是${typeName(v)}")
        return v
    }

    private fun listField(obj: Map<String, Any?>, key: String, where: String): List<*> {
        if (!obj.containsKey(key)) reject("$where 缺少字段 $key")
        val v = obj[key] ?: reject("$where 的字段 $key 不能为 null")
        if (v !is List<*>) reject("$where 的字段 $key 必须是数组，实际是${typeName(v)}")
        return v
    }

    /**
     * Because of erasure, the cast only checks that the value is a `Map`. Key and value types are
     * not verified at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private fun asStringMap(value: Any?): Map<String, Any?>? = value as? Map<String, Any?>

    /**
     * Any non-null value that is not a map, list, string or boolean is labelled "数字".
     */
    private fun typeName(value: Any?): String = when (value) {
        null -> "空值"
        is Map<*, *> -> "对象"
        is List<*> -> "数组"
        is String -> "字符串"
        is Boolean -> "布尔值"
        else -> "数字"
    }

    /** UTF-8 字节数 */
    private fun utf8Length(text: String): Int {
        // Encodes the whole string to count the bytes.
        return text.toByteArray(Charsets.UTF_8).size
    }
}
