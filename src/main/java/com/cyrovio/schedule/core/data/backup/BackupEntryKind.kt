/*
 * Maps each entry kind to the string stored in archives; fromWire returns null for null or unknown
 * strings.
 */
package com.cyrovio.schedule.core.data.backup

/** 条目种类，决定恢复时按「整段替换」还是「逐键合并」处理。 */
enum class BackupEntryKind(val wire: String) {
    PREFERENCES("preferences"),
    FILE("file"),
    META("meta");

    companion object {
        fun fromWire(raw: String?): BackupEntryKind? = entries.find { it.wire == raw }
    }
}
