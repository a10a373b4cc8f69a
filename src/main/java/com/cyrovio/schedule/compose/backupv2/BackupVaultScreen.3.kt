package com.cyrovio.schedule.compose.backupv2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyrovio.schedule.core.data.backup.BackupEngine
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupJournal
import com.cyrovio.schedule.core.data.backup.BackupResume
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.BackupVault
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

private val BACKUP_NEWEST_FIRST: Comparator<BackupSnapshotUi> =
    compareByDescending<BackupSnapshotUi> { it.createdAt }

/**
 * Reloads the vault listing, inspects every snapshot one by one and publishes the rows,
 * the resume journal and the secrets audit to the UI state.
 *
 * With [showPlaceholders] the rows are first replaced by bare name/date placeholders;
 * otherwise rows whose snapshot is gone are dropped and the rest stay until re-inspected.
 */
private suspend fun refreshVault(
    listLoading: MutableState<Boolean>,
    listError: MutableState<String?>,
    fs: BackupFs?,
    fallbackFs: Lazy<DirectoryBackupFs>,
    rows: MutableState<List<BackupSnapshotUi>>,
    currentOnExport: State<() -> BackupSnapshot>,
    resumeState: MutableState<BackupResume?>,
    auditState: MutableState<SecretsAuditState>,
    showPlaceholders: Boolean,
) {
    withContext(Dispatchers.Main) {
        listLoading.value = true
        listError.value = null
    }
    try {
        val fsRef = withContext(Dispatchers.IO) { resolveFs(fs, fallbackFs) }
        val snapshots = withContext(Dispatchers.IO) { BackupVault(fsRef).list() }
        withContext(Dispatchers.Main) {
            if (showPlaceholders) {
                rows.value = snapshots.map { snapshot -> BackupSnapshotUi(snapshot.name, snapshot.createdAt) }
            } else {
                val names = snapshots.map { snapshot -> snapshot.name }.toSet()
                // Keep the previous rows for snapshots that still exist, so the list does not
                // blank during re-inspection.
                rows.value = rows.value.filter { row -> names.contains(row.name) }
            }
        }
        val inspectedRows = ArrayList<BackupSnapshotUi>(snapshots.size)
        for (snapshot in snapshots) {
            val inspected = withContext(Dispatchers.IO) { BackupEngine.inspect(fsRef, snapshot.name) }
            val row = inspectedRow(snapshot, inspected)
            inspectedRows.add(row)
            // Publish each inspected row as soon as it is ready.
            withContext(Dispatchers.Main) {
                // Replacing by name keeps one row per snapshot, and re-sorting keeps the list
                // newest first while rows arrive.
                rows.value = (rows.value.filter { it.name != row.name } + row).sortedWith(BACKUP_NEWEST_FIRST)
            }
        }
        // A journal failure only clears the resume state; it does not fail the whole refresh.
        val journal = withContext(Dispatchers.IO) { runCatching { BackupJournal(fsRef).resume() }.getOrNull() }
        // An audit failure shows as Unavailable rather than an error.
        val audit = withContext(Dispatchers.IO) { runCatching { auditOf(currentOnExport.value.invoke()) }.getOrNull() }
        withContext(Dispatchers.Main) {
            // The final list holds only snapshots from this listing, in inspected form, replacing
            // whatever the progressive updates left.
            rows.value = inspectedRows.sortedWith(BACKUP_NEWEST_FIRST)
            resumeState.value = journal
            auditState.value = if (audit != null) SecretsAuditState.Ready(audit) else SecretsAuditState.Unavailable
            listLoading.value = false
        }
    } catch (e: CancellationException) {
        // Rethrow cancellation so a cancelled refresh is not caught below and shown as a list
        // error.
        throw e
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            listLoading.value = false
            // Rows keep their last published values; only the loading flag, error and audit
            // change.
            listError.value = messageOf(e)
            auditState.value = SecretsAuditState.Unavailable
        }
    }
}
