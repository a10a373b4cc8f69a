/*
 * Runs inside the job launched by restoreWithJob, rereading the journal from the backup filesystem
 * every cycle and handing selected records to applyJournalRecord to update Compose state.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupJournal
import com.cyrovio.schedule.core.data.backup.BackupRestorePhase
import com.cyrovio.schedule.core.data.backup.BackupResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Polls the restore journal until the restore finishes, pushing progress to the UI on the main thread.
internal suspend fun CoroutineScope.pollRestoreProgress(
    restore: Deferred<BackupResult>,
    fsRef: BackupFs,
    progressState: MutableState<BackupProgressState?>,
) {
    while (isActive) {
        // The delay is also the loop's suspension point, so cancelAndJoin from restoreWithJob
        // stops polling here.
        delay(120)
        // A failed or empty read becomes null and only skips this cycle; it does not end the poll.
        val record = runCatching { BackupJournal(fsRef).load() }.getOrNull()
        if (record != null && (record.phase == BackupRestorePhase.APPLY || record.phase.finished)) {
            withContext(Dispatchers.Main) {
                applyJournalRecord(record, progressState)
            }
        }
        // The exit checks come after the UI update, so a finished record is shown before the loop
        // returns.
        if (restore.isCompleted) return
        if (record?.phase?.finished == true) return
    }
}
