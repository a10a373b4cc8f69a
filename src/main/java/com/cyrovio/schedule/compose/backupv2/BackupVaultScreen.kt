package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsAlertDialog
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsGroupRowH
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsPageHPadding
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupMeta
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult
import com.cyrovio.schedule.core.data.backup.BackupResume
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Maximum number of entries requested when inspecting a snapshot.
 */
private const val INSPECT_ENTRY_LIMIT = 10

// 快照列表排序：创建时间倒序，同一时间按名称倒序。
private val BACKUP_NEWEST_FIRST: Comparator<BackupSnapshotUi> =
    compareByDescending<BackupSnapshotUi> { it.createdAt }.thenByDescending { it.name }

/** 本地备份管家。 */
@Composable
fun BackupVaultScreen(
    dirPath: String,
    onBack: () -> Unit,
    onExport: () -> BackupSnapshot,
    onRestore: () -> BackupRestoreTarget,
    fs: BackupFs? = null,
    meta: BackupMeta? = null,
    onRestoreApplied: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // These are read inside coroutines and the LaunchedEffect, so callers can swap callbacks
    // without restarting those jobs or calling stale lambdas.
    val currentOnExport by rememberUpdatedState(onExport)
    val currentOnRestore by rememberUpdatedState(onRestore)
    val currentOnRestoreApplied by rememberUpdatedState(onRestoreApplied)
    // Used only when meta is null. It is remembered so the same instance is reused on every
    // recomposition.
    val defaultMeta = remember { BackupMeta("schedule-backup", "1.0", "本机", 0, 0L) }
    val vaultMeta = meta ?: defaultMeta
    // lazy, so a DirectoryBackupFs is built only if fs is null and a store is actually used. Keyed
    // on dirPath, so a new path gets a fresh instance.
    val fallbackFs = remember(dirPath) { lazy { DirectoryBackupFs(File(dirPath)) } }

    var snapshots by remember { mutableStateOf<List<BackupSnapshotUi>>(emptyList()) }
    var listLoading by remember { mutableStateOf(true) }
    var listError by remember { mutableStateOf<String?>(null) }

    var auditState by remember { mutableStateOf<SecretsAuditState>(SecretsAuditState.Loading) }
    var resumeHint by remember { mutableStateOf<BackupResume?>(null) }
    var exporting by remember { mutableStateOf(false) }
    var inspectingName by remember { mutableStateOf<String?>(null) }
    var deletingName by remember { mutableStateOf<String?>(null) }
    var vaultMessage by remember { mutableStateOf<VaultMessage?>(null) }
    var inspectDialog by remember { mutableStateOf<InspectDialogState?>(null) }
    // Visibility is kept separate from the dialog content so hiding can animate out. The content
    // is cleared only after dismissal finishes.
    var inspectVisible by remember { mutableStateOf(false) }
    var deleteConfirm by remember { mutableStateOf<BackupSnapshotUi?>(null) }
    var deleteVisible by remember { mutableStateOf(false) }
    var showPolicyDialogFor by remember { mutableStateOf<BackupSnapshotUi?>(null) }
    var policyVisible by remember { mutableStateOf(false) }
    // Every time the policy dialog opens, the choice is reset to SKIP_EXISTING, so a previous pick
    // never carries over.
    var selectedPolicy by remember { mutableStateOf(BackupRestorePolicy.SKIP_EXISTING) }
    // Holds the confirmed target and policy until the policy dialog has finished closing.
    var pendingRestore by remember { mutableStateOf<Pair<BackupSnapshotUi, BackupRestorePolicy>?>(null) }
    var restoring by remember { mutableStateOf(false) }
    var progressState by remember { mutableStateOf(BackupProgressState()) }
    var restoreJob by remember { mutableStateOf<Job?>(null) }

    // restoring stays true until the progress dialog is dismissed, but the list unlocks as soon as
    // progress reports finished, even while that dialog is still on screen.
    val restoreInProgress = restoring && !progressState.finished
    // 导出、校验、加载列表或恢复进行中时，列表操作不可用
    val vaultBusy = exporting || inspectingName != null || listLoading || restoreInProgress

    fun startExport() {
        // Checked again here rather than trusting vaultBusy, because the state may have changed
        // since the button was last drawn.
        if (currentlyLocked(exporting, inspectingName, listLoading, restoring, progressState)) {
            vaultMessage = VaultMessage("当前有其他备份操作正在进行，请稍后再试。", VaultNoticeTone.Warning)
            return
        }
        scope.launch {
            exporting = true
            vaultMessage = null
            try {
                val vm = BackupVaultForUi(
                    fs = fs ?: fallbackFs.value,
                    meta = vaultMeta,
                    onExport = currentOnExport,
                )
                val result = vm.exportSnapshot()
                if (result is BackupActionResult.Failure) {
                    vaultMessage = VaultMessage(result.message, VaultNoticeTone.Error)
                }
                // showLoading = false keeps the current rows on screen during the refresh instead
                // of swapping in the loading placeholder.
                refreshVault(
                    fs = fs,
                    fallbackFs = fallbackFs,
                    snapshots = { snapshots = it },
                    listLoading = { listLoading = it },
                    listError = { listError = it },
                    resumeHint = { resumeHint = it },
                    auditNotice = { auditState = it },
                    onExport = currentOnExport,
                    showLoading = false,
                )
            } finally {
                // Cleared in finally so a failed or cancelled export never leaves the screen
                // locked.
                exporting = false
            }
        }
    }

    fun startRestore(target: BackupSnapshotUi, policy: BackupRestorePolicy) {
        // The job is kept so the progress dialog's cancel action can stop it. The finally block
        // clears it on success, failure or cancellation.
        restoreJob = scope.launch {
            try {
                policyVisible = false
                restoring = true
                progressState = BackupProgressState()
                vaultMessage = null
                val vm = BackupVaultForUi(
                    fs = fs ?: fallbackFs.value,
                    onExport = currentOnExport,
                    onRestore = currentOnRestore,
                )
                // Each progress update is folded into the current state through apply, not
                // replaced, so later updates build on earlier ones.
                when (val result = vm.restoreSnapshot(target.handle, policy, progress = { p ->
                    progressState = progressState.apply(p)
                })) {
                    is BackupActionResult.Success -> {
                        // Runs only on success and before the list refresh, so the app reloads the
                        // restored data before the vault screen shows its new state.
                        currentOnRestoreApplied()
                        vaultMessage = VaultMessage(
                            "已恢复本机快照「${target.name}」并回填内存。",
                            VaultNoticeTone.Success,
                        )
                        refreshVault(
                            fs = fs,
                            fallbackFs = fallbackFs,
                            snapshots = { snapshots = it },
                            listLoading = { listLoading = it },
                            listError = { listError = it },
                            resumeHint = { resumeHint = it },
                            auditNotice = { auditState = it },
                            onExport = currentOnExport,
                            showLoading = false,
                        )
                    }
                    is BackupActionResult.Failure -> {
                        vaultMessage = VaultMessage(
                            result.message,
                            VaultNoticeTone.Error,
                        )
                        // 刷新后顶部可显示「上次恢复未完成」
                        refreshVault(
                            fs = fs,
                            fallbackFs = fallbackFs,
                            snapshots = { snapshots = it },
                            listLoading = { listLoading = it },
                            listError = { listError = it },
                            resumeHint = { resumeHint = it },
                            auditNotice = { auditState = it },
                            onExport = currentOnExport,
                            showLoading = false,
                        )
                    }
                }
            } finally {
                // restoring is not reset here. The progress dialog stays up, and closing it resets
                // restoring.
                restoreJob = null
            }
        }
    }

    // Re-runs only when dirPath or fs changes. This first load shows the loading placeholder,
    // while later refreshes pass showLoading = false.
    LaunchedEffect(dirPath, fs) {
        refreshVault(
            fs = fs,
            fallbackFs = fallbackFs,
            snapshots = { snapshots = it },
            listLoading = { listLoading = it },
            listError = { listError = it },
            resumeHint = { resumeHint = it },
            auditNotice = { auditState = it },
            onExport = currentOnExport,
            showLoading = true,
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().background(DsColor.bgPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BackupVaultHeader(onBack = onBack)

        LazyColumn(
            modifier = Modifier.weight(1f).dsSafeHorizontal(),
            contentPadding = PaddingValues(
                start = 0.dp,
                top = 2.dp,
                end = 0.dp,
                bottom = DsInset.bottomFloatingPadding(24.dp),
            ),
        ) {
            item {
                BackupExportCard(
                    busy = vaultBusy,
                    onExport = { startExport() },
                )
            }

            vaultMessage?.let { msg ->
                item {
                    VaultNotice(
                        title = msg.tone.noticeTitle(),
                        text = msg.text,
                        tone = msg.tone,
                        modifier = Modifier.padding(horizontal = DsPageHPadding, vertical = 6.dp),
                    )
                }
            }

            // 密钥边界说明：始终展示。
            item { SecretsNoticeCard(auditState) }

            // Shown only when the last restore is unfinished. In that case the policy dialog is
            // also disabled, so no new restore can start.
            resumeHint?.let { hint ->
                if (hint.unfinished) {
                    item {
                        VaultNotice(
                            title = "上次恢复未完成",
                            text = "${hint.message}\n为避免覆盖不完整的数据，引擎已阻止开始新的恢复。",
                            tone = VaultNoticeTone.Warning,
                            modifier = Modifier.padding(horizontal = DsPageHPadding, vertical = 6.dp),
                        )
                    }
                }
            }

            listError?.let { err ->
                item {
                    VaultNotice(
                        title = "备份目录不可读",
                        text = err,
                        tone = VaultNoticeTone.Error,
                        modifier = Modifier.padding(horizontal = DsPageHPadding, vertical = 6.dp),
                    )
                }
            }

            // The count is hidden while the list is empty, since takeIf turns zero into null.
            item {
                DsSectionHeader(
                    "本机快照",
                    count = snapshots.size.takeIf { it > 0 }?.toString(),
                )
            }

            when {
                // The placeholder appears only while nothing has loaded yet, so a refresh over an
                // existing list does not blank it.
                listLoading && snapshots.isEmpty() -> item { BackupVaultLoadingState() }
                // An empty list with an error shows nothing here, because the unreadable-directory
                // notice above already covers it.
                snapshots.isEmpty() -> if (listError == null) item {
                    BackupVaultEmpty(
                        busy = vaultBusy,
                        onExport = { startExport() },
                        modifier = Modifier.padding(horizontal = DsPageHPadding, vertical = 6.dp),
                    )
                }
                else -> item {
                    DsGroupCard(modifier = Modifier.padding(horizontal = DsPageHPadding)) {
                        snapshots.forEachIndexed { index, snap ->
                            if (index > 0) {
                                // A divider goes between rows only, never above the first one.
                                DsDivider(inset = DsGroupRowH + DsInset.Medium)
                            }
                            BackupSnapshotRow(
                                snap = snap,
                                inspecting = inspectingName == snap.name,
                                deleting = deletingName == snap.name,
                                busy = vaultBusy,
                                onInspect = {
                                    if (currentlyLocked(exporting, inspectingName, listLoading, restoring, progressState)) {
                                        vaultMessage = VaultMessage(
                                            "当前有其他备份操作正在进行，请稍后再试。",
                                            VaultNoticeTone.Warning,
                                        )
                                    } else {
                                        scope.launch {
                                            // Set inside the coroutine and cleared in finally.
                                            // While set, it marks this row and keeps other
                                            // operations locked.
                                            inspectingName = snap.name
                                            vaultMessage = null
                                            try {
                                                val vm = BackupVaultForUi(fs = fs ?: fallbackFs.value)
                                                // Caps how many entries the inspect result lists, so
                                                // a large snapshot does not flood the dialog.
                                                when (val inspect = vm.inspectSnapshot(snap.handle, listLimit = INSPECT_ENTRY_LIMIT)) {
                                                    is BackupActionResult.Success -> {
                                                        // The content is set before the dialog becomes
                                                        // visible. It is cleared only in onDismissed, so the
                                                        // text stays during the exit animation.
                                                        inspectDialog = InspectDialogState(snap.name, inspect.value)
                                                        inspectVisible = true
                                                    }
                                                    is BackupActionResult.Failure -> {
                                                        vaultMessage = VaultMessage(
                                                            "无法校验备份「${snap.name}」：${inspect.message}",
                                                            VaultNoticeTone.Error,
                                                        )
                                                    }
                                                }
                                            } finally {
                                                inspectingName = null
                                            }
                                        }
                                    }
                                },
                                onPickRestore = {
                                    selectedPolicy = BackupRestorePolicy.SKIP_EXISTING
                                    showPolicyDialogFor = snap
                                    policyVisible = true
                                },
                                onDelete = {
                                    deleteConfirm = snap
                                    deleteVisible = true
                                },
                            )
                        }
                    }
                }
            }

            item { VaultFooter(dirPath) }
        }
    }

    inspectDialog?.let { state ->
        BackupInspectDialog(
            visible = inspectVisible,
            state = state,
            onDismiss = { inspectVisible = false },
            onDismissed = { inspectDialog = null },
        )
    }

    // 删除确认
    deleteConfirm?.let { snap ->
        DsAlertDialog(
            visible = deleteVisible,
            onDismiss = { deleteVisible = false },
            title = "删除备份？",
            text = "将删除本机快照「${snap.name}」。删除后无法恢复，但不会影响本机课程与偏好数据。",
            actions = listOf(
                DsDialogAction("取消", DsDialogActionRole.Neutral, onClick = { deleteVisible = false }),
                DsDialogAction("删除", DsDialogActionRole.Destructive, onClick = {
                    deleteVisible = false
                    if (currentlyLocked(exporting, inspectingName, listLoading, restoring, progressState)) {
                        vaultMessage = VaultMessage(
                            "当前有其他备份操作正在进行，请稍后再试。",
                            VaultNoticeTone.Warning,
                        )
                    } else {
                        scope.launch {
                            deletingName = snap.name
                            try {
                                val store = fs ?: fallbackFs.value
                                // The row stores a raw handle, which is wrapped here for the
                                // store's delete call.
                                when (val deleted = store.deleteSnapshot(BackupFs.SnapshotHandle(snap.handle))) {
                                    is BackupResult.Success -> {
                                        vaultMessage = VaultMessage("已删除本机备份「${snap.name}」。", VaultNoticeTone.Info)
                                        refreshVault(
                                            fs = fs,
                                            fallbackFs = fallbackFs,
                                            snapshots = { snapshots = it },
                                            listLoading = { listLoading = it },
                                            listError = { listError = it },
                                            resumeHint = { resumeHint = it },
                                            auditNotice = { auditState = it },
                                            onExport = currentOnExport,
                                            showLoading = false,
                                        )
                                    }
                                    is BackupResult.Failure -> {
                                        // The failure message may be null, so a generic retry text
                                        // is shown instead.
                                        vaultMessage = VaultMessage(
                                            deleted.message ?: "删除失败，请稍后重试。",
                                            VaultNoticeTone.Error,
                                        )
                                    }
                                }
                            } finally {
                                // Cleared in finally so the row's deleting mark goes away even if
                                // the delete fails or is cancelled.
                                deletingName = null
                            }
                        }
                    }
                }),
            ),
            onDismissed = { deleteConfirm = null },
            dismissOnClickOutside = false,
        )
    }

    // 恢复策略选择
    BackupPolicyDialog(
        visible = policyVisible,
        target = showPolicyDialogFor,
        selected = selectedPolicy,
        disabled = resumeHint?.unfinished == true,
        onPick = { selectedPolicy = it },
        onConfirm = {
            showPolicyDialogFor?.let { snap ->
                pendingRestore = snap to selectedPolicy
                // Only hides the dialog. The chosen snapshot and policy wait in pendingRestore,
                // and the restore starts from onDismissed once the dialog has fully gone.
                policyVisible = false
            }
        },
        onDismiss = { policyVisible = false },
        onDismissed = {
            val pending = pendingRestore
            pendingRestore = null
            showPolicyDialogFor = null
            if (pending != null) {
                // The lock is checked again after the policy dialog has closed, since an export,
                // inspect or refresh may have started while it was open.
                if (currentlyLocked(exporting, inspectingName, listLoading, restoring, progressState)) {
                    vaultMessage = VaultMessage("当前有其他备份操作正在进行，请稍后再试。", VaultNoticeTone.Warning)
                } else {
                    startRestore(pending.first, pending.second)
                }
            }
        },
    )

    // Arguments are positional. The first lambda closes the dialog, the second cancels the running
    // restore job, and the last resets progress once the dialog has gone.
    BackupProgressDialog(
        restoring,
        progressState,
        { restoring = false },
        {
            // Cancelling triggers the job's finally block, which clears restoreJob.
            restoreJob?.cancel()
            restoring = false
            vaultMessage = VaultMessage("已取消恢复：校验阶段尚未写入任何数据。", VaultNoticeTone.Info)
        },
        { progressState = BackupProgressState() },
    )
}
