/*
 * Packs a manifest JSON and its payload byte arrays into an in-memory zip, and unpacks such a zip
 * back into a checked BackupArchive. `write` decodes the manifest and checks that the payload keys
 * match it exactly, that the limits hold and that each payload's size and SHA-256 agree with the
 * manifest. It then writes the manifest entry first, followed by the payloads under the prefix in
 * manifest order. `read` first checks the byte tail for an end-of-central-directory record, then
 * streams the entries against a running entry count and byte budget. Finally it cross-checks the
 * decoded manifest the same way `write` does. Every failure goes through `reject`, so either a
 * whole archive comes back or a BackupZipException is thrown.
 */
package com.cyrovio.schedule.core.data.backup

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 备份 zip 读写。
 *
 * 载体上限由 [BackupLimits] 给出（同时是 zip 炸弹防护）：清单体积、单条目体积、
 * 总解压体积、条目数。写入前与读出后各校验一遍。
 */
public object BackupZip {

    /** zip 内清单条目名。 */
    public const val MANIFEST_ENTRY: String = "manifest.json"

    /** zip 内载荷条目统一前缀。 */
    public const val PAYLOAD_PREFIX: String = "data/"

    /** DOS 时间下限：1980-01-01T00:00:00Z。 */
    private const val MIN_ZIP_TIME: Long = 315_532_800_000L

    /** DOS 时间上限：2107-12-31T23:59:59Z。 */
    private const val MAX_ZIP_TIME: Long = 4_354_819_199_000L

    /**
     * Serves both as the copy chunk size and as the starting buffer capacity when an entry's
     * declared size is unknown or large.
     */
    private const val READ_BUFFER: Int = 16 * 1024

    /**
     * 打包：清单条目恒固定名 [MANIFEST_ENTRY]，载荷条目用清单里登记的归档路径加
     * [PAYLOAD_PREFIX]（[payloads] 的键必须与清单条目路径**完全一致**），按清单顺序写入。
     *
     * 写出前整包校验：清单体积/条目数、每条目体积/总体积必须不超上限，
     * 且大小与实测 SHA-256 同清单登记值一致——写不出非法包。
     */
    public fun write(
        manifestJson: String,
        payloads: Map<String, ByteArray>,
        createdAt: Long = System.currentTimeMillis(),
        limits: BackupLimits = BackupLimits.DEFAULT,
    ): ByteArray {
        // Decode failures are rethrown as BackupZipException, so callers only need to handle one
        // exception type.
        val manifest = try {
            BackupFormat.decode(manifestJson)
        } catch (e: BackupFormatException) {
            throw BackupZipException(e.message ?: "备份清单不合法")
        }

        val declaredPaths = manifest.entries.map { it.path }.toSet()
        // Set equality ignores order, and only the first stray key of each kind is named. For
        // example, manifest {a, b} with payloads {a, c} reports extra "c" and missing "b".
        if (declaredPaths != payloads.keys) {
            val extra = payloads.keys.firstOrNull { it !in declaredPaths }
            val missing = declaredPaths.firstOrNull { it !in payloads.keys }
            reject(
                "待写入的载荷与清单不一致" +
                    (extra?.let { "，清单外条目「$it」" } ?: "") +
                    (missing?.let { "，缺失条目「$it」" } ?: ""),
            )
        }

        // The limit applies to UTF-8 bytes, not characters, so each CJK character in the manifest
        // counts as three bytes.
        val manifestBytes = manifestJson.toByteArray(Charsets.UTF_8)
        if (manifestBytes.size > limits.maxManifestBytes) {
            reject("清单体积 ${manifestBytes.size} 字节，超过上限 ${limits.maxManifestBytes} 字节")
        }
        if (manifest.entries.size > limits.maxEntries) {
            reject("条目数 ${manifest.entries.size}，超过上限 ${limits.maxEntries}")
        }
        // Summed as a Long so that many large entries cannot overflow Int before the limit check.
        var totalBytes = 0L
        for (entry in manifest.entries) {
            val data = payloads.getValue(entry.path)
            if (data.size > limits.maxEntryBytes) {
                reject("条目「${entry.path}」为 ${data.size} 字节，超过单条上限 ${limits.maxEntryBytes} 字节")
            }
            totalBytes += data.size
            // Checked after each addition, so the first entry that crosses the limit is the one
            // blamed. With a limit of 100 and sizes 60 then 50, the second entry is rejected at
            // 110.
            if (totalBytes > limits.maxTotalBytes) {
                reject("载荷合计 $totalBytes 字节，超过总大小上限 ${limits.maxTotalBytes} 字节")
            }
            if (data.size.toLong() != entry.bytes) {
                reject("条目「${entry.path}」大小与清单不符（清单 ${entry.bytes}，实际 ${data.size}）")
            }
            val actualSha = BackupFormat.sha256(data)
            // Case-insensitive, so a manifest hash written in upper-case hex still matches.
            if (!actualSha.equals(entry.sha256, ignoreCase = true)) {
                reject("条目「${entry.path}」SHA-256 与清单不符（清单 ${entry.sha256}，实际 $actualSha）")
            }
        }

        val buffer = ByteArrayOutputStream()
        // Closing the stream in `use` writes the central directory, so the bytes must be taken
        // after this block or `read` would reject them for lacking the end record.
        ZipOutputStream(buffer).use { out ->
            out.setLevel(Deflater.DEFAULT_COMPRESSION)
            // The manifest must be the first entry, because `read` rejects any archive whose first
            // entry is something else.
            out.putNextEntry(ZipEntry(MANIFEST_ENTRY).apply { time = zipTime(createdAt) })
            out.write(manifestBytes)
            out.closeEntry()
            for (entry in manifest.entries) {
                out.putNextEntry(ZipEntry(PAYLOAD_PREFIX + entry.path).apply { time = zipTime(createdAt) })
                out.write(payloads.getValue(entry.path))
                out.closeEntry()
            }
        }
        return buffer.toByteArray()
    }

    /**
     * 读出**整包**解析 + 校验，绝不做部分导入：
     * 中央目录结束标记缺失（截断）、条目路径非法 / 重复、超载（含声明大小与实际解压双重
     * 核对）、**第一个条目非 manifest.json**、清单未列出 / 列出却缺失的条目、
     * 大小或 SHA-256 不符——任一即拒收整包。
     */
    public fun read(
        bytes: ByteArray,
        limits: BackupLimits = BackupLimits.DEFAULT,
    ): BackupArchive {
        // ZipInputStream only walks local headers and never consults the central directory, so
        // this tail check is what catches a cut-off file.
        if (!hasEndOfCentralDirectory(bytes)) {
            reject("不是有效的 ZIP 归档，或文件已被截断（缺少中央目录结束标记）")
        }
        return readArchive(bytes, limits)
    }

    private fun readArchive(bytes: ByteArray, limits: BackupLimits): BackupArchive {
        // seenNames holds raw names, including the manifest. Payloads are keyed by their path with
        // the prefix stripped, in archive order.
        val seenNames = mutableSetOf<String>()
        val payloads = LinkedHashMap<String, ByteArray>()
        var manifestBytes: ByteArray? = null
        var totalBytes = 0L
        var entryCount = 0
        // Stays true until an entry is seen, so after the loop it also flags an archive with no
        // entries.
        var first = true

        try {
            ZipInputStream(bytes.inputStream()).use { zin ->
                while (true) {
                    val entry = zin.nextEntry ?: break
                    // The one extra slot is for the manifest, so maxEntries 3 allows 4 entries in
                    // total. Payloads alone are capped further down.
                    entryCount++
                    if (entryCount > limits.maxEntries + 1) {
                        reject("归档条目数超过上限 ${limits.maxEntries} 条（zip 炸弹防护）")
                    }

                    val rawName = entry.name
                    // A second manifest.json is caught here, since the manifest's name is recorded
                    // too.
                    if (!seenNames.add(rawName)) {
                        reject("归档中出现重复条目「$rawName」")
                    }
                    if (first && rawName != MANIFEST_ENTRY) {
                        reject("归档的第一个条目必须是 $MANIFEST_ENTRY，实际是「$rawName」")
                    }
                    first = false
                    if (entry.isDirectory) {
                        reject("归档不允许目录条目「$rawName」")
                    }

                    // The manifest has its own size limit and is not counted in totalBytes.
                    if (rawName == MANIFEST_ENTRY) {
                        manifestBytes = readEntry(zin, entry, limits.maxManifestBytes)
                    } else {
                        // Reject returns Nothing, so it can serve as the elvis fallback when the
                        // name lacks the payload prefix.
                        val archivePath = BackupFormat.payloadPathOf(rawName)
                            ?: reject("归档条目「$rawName」不在 $PAYLOAD_PREFIX 下，格式不认识")
                        if (!BackupFormat.isSafePath(archivePath)) {
                            reject("归档条目「$rawName」的原始路径非法")
                        }
                        if (payloads.size >= limits.maxEntries) {
                            reject("归档载荷条目数超过上限 ${limits.maxEntries} 条（zip 炸弹防护）")
                        }

                        // Passing the remaining budget as the limit makes `readEntry` stop
                        // mid-stream. With maxTotal 100, 70 bytes already read and maxEntry 50,
                        // the limit is 30, so a 40-byte entry fails as soon as byte 31 arrives.
                        val remaining = limits.maxTotalBytes - totalBytes
                        if (remaining <= 0) {
                            reject("归档解压后总大小超过上限 ${limits.maxTotalBytes} 字节（zip 炸弹防护）")
                        }
                        val data = readEntry(zin, entry, minOf(limits.maxEntryBytes, remaining))
                        totalBytes += data.size
                        if (totalBytes > limits.maxTotalBytes) {
                            reject("归档解压后总大小 $totalBytes 字节，超过上限 ${limits.maxTotalBytes} 字节（zip 炸弹防护）")
                        }
                        payloads[archivePath] = data
                    }
                    zin.closeEntry()
                }
            }
        } catch (e: BackupZipException) {
            // Rethrown untouched so that specific messages are not rewrapped as a generic
            // structure error below.
            throw e
        } catch (e: Exception) {
            // 读取 zip 流时的其他异常（如数据截断、校验和错误）一律按结构损坏拒收。
            reject("ZIP 结构损坏或数据被截断（${e.message ?: e.javaClass.simpleName}）")
        }

        if (first) {
            reject("归档为空，缺少 $MANIFEST_ENTRY")
        }
        val manifest = try {
            BackupFormat.decode(manifestBytes ?: reject("归档缺少 $MANIFEST_ENTRY"))
        } catch (e: BackupFormatException) {
            throw BackupZipException(e.message ?: "备份清单不合法")
        }

        // Payloads are checked against the manifest in both directions, so a stray file and a
        // missing one get different messages.
        val manifestPaths = manifest.entries.map { it.path }.toSet()
        val extra = payloads.keys.firstOrNull { it !in manifestPaths }
        if (extra != null) {
            reject("归档包含清单未列出的条目「$extra」")
        }
        val missing = manifestPaths.firstOrNull { it !in payloads.keys }
        if (missing != null) {
            reject("清单列出的条目「$missing」在归档中缺失")
        }
        // The missing-entry check above guarantees this lookup succeeds; the elvis is only there
        // to make the value non-null.
        for (entry in manifest.entries) {
            val data = payloads[entry.path]
                ?: reject("清单列出的条目「${entry.path}」在归档中缺失")
            if (data.size.toLong() != entry.bytes) {
                reject("条目「${entry.path}」大小与清单不符（清单 ${entry.bytes} 字节，实际 ${data.size} 字节）")
            }
            val actualSha = BackupFormat.sha256(data)
            if (!actualSha.equals(entry.sha256, ignoreCase = true)) {
                reject("条目「${entry.path}」SHA-256 校验和不匹配（清单 ${entry.sha256}，实际 $actualSha）")
            }
        }

        // archiveBytes is the compressed size of the whole input, not the unpacked total.
        return BackupArchive(manifest = manifest, payloads = payloads, archiveBytes = bytes.size)
    }

    /**
     * 读当前条目的全部字节：声明大小超限即拒绝，**实际解压超限也中止**，不单凭头里
     * 声明的大小（zip 炸弹可把声明大小写成很小再塞爆内存）。
     */
    private fun readEntry(zin: ZipInputStream, entry: ZipEntry, limit: Long): ByteArray {
        // ZipEntry reports -1 when the size is unknown, which passes this check, so counting the
        // actual bytes below is the real guard.
        val declared = entry.size
        if (declared > limit) {
            reject("条目「${entry.name}」声明大小 $declared 字节，超过上限 $limit 字节（zip 炸弹防护）")
        }
        // The buffer is presized to the declared size only when that size is between 1 and 64 KiB;
        // a large declared size is not trusted for allocation.
        val expected = if (declared in 1L..65536L) declared.toInt() else READ_BUFFER
        val out = ByteArrayOutputStream(expected)
        val buffer = ByteArray(READ_BUFFER)
        var actual = 0L
        while (true) {
            val read = zin.read(buffer)
            if (read < 0) break
            actual += read
            // Checked before writing, so the output buffer never holds more than the limit.
            if (actual > limit) {
                reject("条目「${entry.name}」解压后超过上限 $limit 字节（zip 炸弹防护）")
            }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * 尾部搜索 EOCD（0x06054b50）：其后小端 16 位注释长度必须正好到文件尾才算，
     * 否则视为截断。
     */
    private fun hasEndOfCentralDirectory(bytes: ByteArray): Boolean {
        // The fixed part of the end record takes 22 bytes, with the comment length at offset 20,
        // so anything shorter cannot hold one.
        if (bytes.size < 22) return false
        // The comment length is 16 bits, so the record must begin within the last 65535 + 22
        // bytes, which bounds the search.
        val tailStart = maxOf(0, bytes.size - (65535 + 22))
        // Scans backward from the latest possible start. For a 100-byte file with no comment, the
        // signature at 78 with length 0 gives 78 + 22 + 0 = 100, which is accepted.
        var i = bytes.size - 22
        while (i >= tailStart) {
            if (readLe32(bytes, i) == 0x06054b50L) {
                val commentLength = readLe16(bytes, i + 20)
                if (i + 22 + commentLength == bytes.size) return true
            }
            i--
        }
        return false
    }

    /**
     * Masking with 0xFF undoes Byte sign extension before the bytes are combined little-endian.
     */
    private fun readLe16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

    /**
     * Returns Long so that a high bit in the fourth byte cannot turn the value negative before it
     * is compared with the signature.
     */
    private fun readLe32(bytes: ByteArray, offset: Int): Long =
        (bytes[offset].toLong() and 0xFF) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 3].toLong() and 0xFF) shl 24)

    /**
     * DOS timestamps cannot hold times outside these bounds, so a createdAt of 0, for example, is
     * stored as the lower bound.
     */
    private fun zipTime(createdAt: Long): Long =
        createdAt.coerceIn(MIN_ZIP_TIME, MAX_ZIP_TIME)

    /**
     * Returns Nothing so it works as an expression, and every message ends with the same
     * whole-file rejection suffix.
     */
    private fun reject(detail: String): Nothing =
        throw BackupZipException("$detail，整份备份文件已拒绝。")
}
