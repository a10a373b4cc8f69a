package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List item showing the overview card with the export and refresh actions.
@Composable
private fun LazyItemScope.VaultOverviewItem(
  isBusy: Boolean,
  scope: CoroutineScope,
  fs: BackupFs,
  lazy: Lazy<*>,
  vaultState: State<*>,
  meta: BackupMeta,
  snapshots: MutableState<List<BackupSnapshotUi>>,
  isWorking: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  exportStatus: MutableState<*>,
  exportError: MutableState<*>,
  exportDialog: MutableState<*>,
  deleteDialog: MutableState<*>,
  restoreDialog: MutableState<*>,
  pendingSnapshot: MutableState<*>,
  busyMessage: MutableState<*>,
) {
  // The enabled flag is the negation of isBusy, so both card actions are disabled while any
  // operation runs.
  VaultOverviewCard(
    snapshots.value.size,
    isWorking.value,
    isRefreshing.value,
    !isBusy,
    remember(scope, fs, lazy, vaultState, meta) {
      {
        startExport(
          scope, isWorking, exportStatus, isRefreshing, exportError, exportDialog, deleteDialog,
          fs, lazy, meta, vaultState, restoreDialog, pendingSnapshot, snapshots, busyMessage,
        )
      }
    },
    remember(scope, fs, lazy, vaultState) {
      {
        // Refresh runs in the caller's scope, so it is cancelled when that scope ends.
        scope.launch {
          refreshSnapshots(
            isRefreshing, pendingSnapshot, fs, lazy, snapshots, vaultState, busyMessage, restoreDialog,
          )
        }
      }
    },
  )
}

// List item shown when the vault holds no snapshots yet.
@Composable
private fun LazyItemScope.EmptyVaultItem(
  scope: CoroutineScope,
  fs: BackupFs,
  lazy: Lazy<*>,
  vaultState: State<*>,
  meta: BackupMeta,
  isBusy: Boolean,
  isWorking: MutableState<Boolean>,
  exportStatus: MutableState<*>,
  isRefreshing: MutableState<Boolean>,
  exportError: MutableState<*>,
  exportDialog: MutableState<*>,
  deleteDialog: MutableState<*>,
  restoreDialog: MutableState<*>,
  pendingSnapshot: MutableState<*>,
  snapshots: MutableState<List<BackupSnapshotUi>>,
  busyMessage: MutableState<*>,
) {
  EmptyVaultCard(
    remember(scope, fs, lazy, vaultState, meta) {
      {
        startExport(
          scope, isWorking, exportStatus, isRefreshing, exportError, exportDialog, deleteDialog,
          fs, lazy, meta, vaultState, restoreDialog, pendingSnapshot, snapshots, busyMessage,
        )
      }
    },
    !isBusy,
  )
}

// Content of the group card: one row per snapshot, separated by dividers.
@Composable
private fun ColumnScope.SnapshotGroupContent(
  snapshots: MutableState<List<BackupSnapshotUi>>,
  isBusy: Boolean,
  scope: CoroutineScope,
  fs: BackupFs,
  lazy: Lazy<*>,
  operationName: MutableState<String>,
  operationStatus: MutableState<String>,
  activeOperation: MutableState<*>,
  detailState: MutableState<*>,
  detailError: MutableState<*>,
  detailVisible: MutableState<*>,
  inspectReport: MutableState<*>,
  inspectError: MutableState<*>,
  inspectVisible: MutableState<*>,
  restoreTarget: MutableState<*>,
  restorePreview: MutableState<*>,
  restoreVisible: MutableState<*>,
  pendingDelete: MutableState<BackupSnapshotUi?>,
  showDeleteDialog: MutableState<Boolean>,
) {
  // Rows follow list order; only index 0 is flagged as the first row.
  snapshots.value.forEachIndexed { index, snapshot ->
    BackupSnapshotRow(
      snapshot,
      index == 0,
      !isBusy,
      // Only the snapshot currently being processed shows a status label.
      if (operationName.value == snapshot.name) operationStatus.value else null,
      remember(scope, fs, lazy, snapshot) {
        {
          inspectSnapshot(
            scope, activeOperation, operationName, detailState, detailError, detailVisible, operationStatus,
            fs, lazy, inspectReport, snapshots, inspectError, inspectVisible, snapshot,
          )
        }
      },
      remember(snapshot) {
        {
          openRestore(
            activeOperation, operationName, detailState, detailError, detailVisible,
            restoreTarget, restorePreview, restoreVisible, snapshot,
          )
        }
      },
      remember(snapshot) {
        {
          // The target is set before the dialog is shown, so the dialog already has a snapshot
          // when it appears.
          pendingDelete.value = snapshot
          showDeleteDialog.value = true
        }
      },
    )
    // Dividers go only between rows: three snapshots give two dividers, and an empty list draws
    // nothing.
    if (index != snapshots.value.lastIndex) {
      DsDivider()
    }
  }
}

// Confirm action of the delete dialog: closes the dialog and deletes the snapshot.
private fun confirmDelete(
  snapshot: BackupSnapshotUi,
  showDeleteDialog: MutableState<Boolean>,
  scope: CoroutineScope,
  workState: MutableState<*>,
  workName: MutableState<*>,
  workStatus: MutableState<*>,
  workError: MutableState<*>,
  workDialog: MutableState<*>,
  workResult: MutableState<*>,
  fs: BackupFs,
  lazy: Lazy<*>,
  listState: MutableState<*>,
  listError: MutableState<*>,
  listRefreshing: MutableState<*>,
  vaultState: State<*>,
  messageState: MutableState<*>,
  messageVisible: MutableState<*>,
) {
  // The dialog is closed before the delete is started, so it does not stay open while the snapshot
  // is removed.
  showDeleteDialog.value = false
  deleteSnapshot(
    scope, workState, workName, workStatus, workError, workDialog, workResult, fs, lazy,
    listState, listError, listRefreshing, vaultState, messageState, messageVisible, snapshot,
  )
}
