/*
 * Storage that a restore reads from, checks, and writes entries through.
 */
package com.cyrovio.schedule.core.data.backup

interface BackupRestoreTarget {
    fun read(path: String): ByteArray?

    fun write(path: String, kind: BackupEntryKind, bytes: ByteArray)

    fun exists(path: String): Boolean
}
