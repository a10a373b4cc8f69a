/*
 * Stores offline queue operations as newline-separated text records and parses them back. encode
 * writes thirteen fields per operation joined by '|'. Free-text fields go through escape, so in
 * stored text a bare '|' only separates fields and a bare newline only ends a record. decode
 * splits on those delimiters and reverses each escaped field with unescape, skipping short lines
 * and giving unreadable fields defaults.
 */
package com.cyrovio.schedule.core.data.remote

/**
 * OfflineQueueCodec —— 可移植的队列行格式序列化器。
 *
 * 把每条 [com.cyrovio.schedule.core.data.remote.OfflineOperation] 编码为一行文本。
 * 格式：单行、竖线分隔、标量字段上转义。
 */
object OfflineQueueCodec {

    /** 编码快照为多行文本（每行一条操作）。 */
    fun encode(operations: List<OfflineOperation>): String =
        buildString {
            for (o in operations) {
                append(o.id.escape()).append('|')
                append(o.kind.name).append('|')
                append(o.method).append('|')
                append(o.path.escape()).append('|')
                append(o.body.escape()).append('|')
                append(o.idempotencyKey.escape()).append('|')
                append(o.attempts).append('|')
                append(o.state.name).append('|')
                append(o.createdAt).append('|')
                append(o.nextAttemptAt).append('|')
                append(o.lastError.escape()).append('|')
                // List fields are comma-joined before escaping; decode splits them on ',' and
                // drops blank entries, so an empty list round-trips as empty.
                append(o.dependsOn.joinToString(",").escape()).append('|')
                append(o.tags.joinToString(",").escape())
                append('\n')
            }
        }

    /** 把 [encode] 的输出还原为操作列表。 */
    fun decode(text: String): List<OfflineOperation> {
        if (text.isBlank()) return emptyList()
        val out = ArrayList<OfflineOperation>()
        for (raw in text.lineSequence()) {
            if (raw.isBlank()) continue
            val f = raw.split('|')
            // Records with fewer than 13 fields are dropped without error.
            if (f.size < 13) continue
            // Unknown enum names fall back to Other and Pending, a blank method to POST, and
            // unparseable numbers to 0.
            out.add(
                OfflineOperation(
                    id = f[0].unescape(),
                    kind = runCatching { OperationKind.valueOf(f[1]) }.getOrDefault(OperationKind.Other),
                    method = f[2].ifBlank { "POST" },
                    path = f[3].unescape(),
                    body = f[4].unescape(),
                    idempotencyKey = f[5].unescape(),
                    attempts = f[6].toIntOrNull() ?: 0,
                    state = runCatching { OperationState.valueOf(f[7]) }.getOrDefault(OperationState.Pending),
                    createdAt = f[8].toLongOrNull() ?: 0L,
                    nextAttemptAt = f[9].toLongOrNull() ?: 0L,
                    error = f[10].unescape(),
                    dependsOn = f[11].unescape().split(',').filter { it.isNotBlank() },
                    tags = f[12].unescape().split(',').filter { it.isNotBlank() }.toSet(),
                )
            )
        }
        return out
    }

    /** 转义 '|' '\n' '\r' '\\'，使单行自包含。 */
    private fun String.escape(): String =
        replace("\\", "\\\\").replace("|", "\\p").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Reverses escape, which doubles backslashes before adding its own, so a|b\ encodes as a\pb\\
     * and decodes back to a|b\ exactly.
     */
    private fun String.unescape(): String = buildString {
        var i = 0
        while (i < this@unescape.length) {
            val c = this@unescape[i]
            // An unrecognised escape or a trailing lone backslash is kept literally, falling
            // through to the plain append below.
            if (c == '\\' && i + 1 < this@unescape.length) {
                when (this@unescape[i + 1]) {
                    '\\' -> { append('\\'); i += 2; continue }
                    'n' -> { append('\n'); i += 2; continue }
                    'r' -> { append('\r'); i += 2; continue }
                    'p' -> { append('|'); i += 2; continue }
                }
            }
            append(c); i += 1
        }
    }
}
