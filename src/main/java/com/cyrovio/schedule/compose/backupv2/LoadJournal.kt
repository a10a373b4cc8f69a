/*
 * Reads the resume state from the backup journal, and any failure thrown while reading yields
 * null.
 */
package com.cyrovio.schedule.compose.backupv2

import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupJournal
import com.cyrovio.schedule.core.data.backup.BackupResume

internal suspend fun loadJournal(fsRef: BackupFs): BackupResume? = runCatching {
    BackupJournal(fsRef).resume()
}.getOrNull()
