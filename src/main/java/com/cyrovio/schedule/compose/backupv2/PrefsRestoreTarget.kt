/*
 * Lets the backup engine treat the scoped preferences as one virtual file named preferences.json.
 * A read encodes the view model's values into JSON. A write parses that JSON, decodes the string
 * values and hands them to AppPreferences.restoreEntries. Any other path counts as absent.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.core.data.backup.BackupEntryKind
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.importing.ImportJson
import com.cyrovio.schedule.core.storage.AppPreferences

/**
 * 窄写目标：只处理 [BackupEntryKind.PREFERENCES] 条目，写回 [AppPreferences]（复用
 * [AppPreferences.restoreEntries]）。其它 kind 收到即抛错。
 */
internal class PrefsRestoreTarget(
    private val prefs: AppPreferences,
    private val vm: AppViewModel,
) : BackupRestoreTarget {
    /**
     * Reports the file as present only when at least one scoped value exists, so an empty
     * preference set is never offered as an entry.
     */
    override fun exists(path: String): Boolean =
        path == "preferences.json" && backupScopedValues(vm).isNotEmpty()

    override fun read(path: String): ByteArray? {
        if (path != "preferences.json") return null
        val values = encodeAll(backupScopedValues(vm))
        if (values.isEmpty()) return null
        return ImportJson.write(values).encodeToByteArray()
    }

    override fun write(path: String, kind: BackupEntryKind, bytes: ByteArray) {
        // Throws IllegalArgumentException for any other kind or path before any bytes are parsed.
        require(kind == BackupEntryKind.PREFERENCES && path == "preferences.json") {
            "本机备份只支持偏好条目，收到了 $kind（$path）"
        }
        val decoded = ImportJson.parseObject(bytes.decodeToString())
        // 备份里的值是编码字符串；先 decodePrefValue 还原类型，非字符串值跳过。
        val raw = decoded.entries.filter { it.value is String }.associate { it.key to decodePrefValue(it.value as String) }
        prefs.restoreEntries(raw)
    }
}
