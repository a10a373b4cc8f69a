/*
 * Builds the Compose screen that manages local backup snapshots. It lists snapshots from a
 * BackupFs and inspects each one, and it lets the user export, verify, restore or delete a
 * snapshot. BackupVaultScreen keeps page state in remembered MutableState holders and passes the
 * holders themselves into refreshVault. refreshVault reads the listing, journal and audit on the
 * IO dispatcher and writes the results back on Main. Before launching work, the user actions check
 * currentlyLocked, so export, inspection, deletion, list loading and an unfinished restore do not
 * overlap. Restore takes two steps in order: the policy dialog records a pending choice, and only
 * when that dialog has finished closing does startRestore launch a job that the progress dialog
 * can cancel.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsAlertDialog
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsCheckbox
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.compose.uikit.DsDialogActions
import com.cyrovio.schedule.compose.uikit.DsDialogShell
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsGroupRowH
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsPageHPadding
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsPageHPadding
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.uikit.dsTopBar
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.data.backup.BackupEngine
import com.cyrovio.schedule.core.data.backup.BackupEntryKind
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupJournal
import com.cyrovio.schedule.core.data.backup.BackupJournalRecord
import com.cyrovio.schedule.core.data.backup.BackupMeta
import com.cyrovio.schedule.core.data.backup.BackupRestorePhase
import com.cyrovio.schedule.core.data.backup.BackupRestorePolicy
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupResult
import com.cyrovio.schedule.core.data.backup.BackupResume
import com.cyrovio.schedule.core.data.backup.BackupSecrets
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.backup.BackupVault
import com.cyrovio.schedule.core.data.backup.DirectoryBackupFs
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.Lazy
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caps the manifest entries the inspect dialog lists, and is also passed as listLimit to
 * inspectSnapshot. With 14 entries, 10 rows are shown and a trailing line reports the 4 not shown.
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
    // The scope is bound to this composition, so export, delete, inspect, refresh and restore
    // coroutines launched from it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // rememberUpdatedState keeps one State holder whose value tracks the newest onExport lambda.
    // The holder, not the lambda, goes to refreshVault, so a refresh that started earlier still
    // audits with the latest export callback.
    val onExportState = rememberUpdatedState(onExport)
    val currentOnExport by onExportState
    // Reading these delegates inside a coroutine returns the callback from the most recent
    // recomposition, not the one current when the coroutine was launched.
    val currentOnRestore by rememberUpdatedState(onRestore)
    val currentOnRestoreApplied by rememberUpdatedState(onRestoreApplied)
    // Used only when meta is null. remember without keys creates it once and keeps the same
    // instance across recompositions.
    val defaultMeta = remember { BackupMeta("schedule-backup", "1.0", "本机", 0, 0L) }
    // Only the export path passes vaultMeta; the restore and inspect paths build their
    // BackupVaultForUi without meta.
    val vaultMeta = meta ?: defaultMeta
    // The directory store is wrapped in lazy and remembered per dirPath, so no DirectoryBackupFs
    // is built until something reads .value. A new dirPath yields a new lazy instance.
    val fallbackFs = remember(dirPath) { lazy { DirectoryBackupFs(File(dirPath)) } }

    // The list states are kept as holders and then delegated. refreshVault receives the holders
    // and writes them from its coroutine, while the composable reads the delegated values.
    val snapshotsState = remember { mutableStateOf<List<BackupSnapshotUi>>(emptyList()) }
    var snapshots by snapshotsState
    // Starts true, so the first frame shows the loading card before the LaunchedEffect refresh has
    // done anything.
    val listLoadingState = remember { mutableStateOf(true) }
    var listLoading by listLoadingState
    // Holds the listing failure text from refreshVault. When it is set and there are no rows, the
    // when block below emits neither the loading card nor the empty card, only the error notice.
    val listErrorState = remember { mutableStateOf<String?>(null) }
    var listError by listErrorState

    // Starts in Loading, so the secrets card shows its in-progress line until refreshVault sets
    // Ready or Unavailable.
    val auditStateState = remember { mutableStateOf<SecretsAuditState>(SecretsAuditState.Loading) }
    var auditState by auditStateState
    // Set from BackupJournal.resume() during each refresh. When its unfinished flag is true, the
    // page shows a warning notice and the policy dialog disables its confirm action.
    val resumeHintState = remember { mutableStateOf<BackupResume?>(null) }
    var resumeHint by resumeHintState
    // Stays true for the whole export coroutine and is cleared in finally, so a failed or
    // cancelled export still releases the lock.
    var exporting by remember { mutableStateOf(false) }
    // Name of the snapshot being verified. A non-null value locks the other actions through
    // currentlyLocked and also puts a busy label on the matching row.
    var inspectingName by remember { mutableStateOf<String?>(null) }
    // Same as inspectingName, for deletion. Only one of the two is passed to currentlyLocked,
    // chosen with the elvis operator.
    var deletingName by remember { mutableStateOf<String?>(null) }
    // Holds one page message. Each action clears it or replaces it, so only the latest outcome is
    // shown.
    var vaultMessage by remember { mutableStateOf<VaultMessage?>(null) }
    // The inspect dialog uses two states. inspectDialog holds the content and stays set while the
    // dialog animates out, and inspectVisible drives visibility. The content is cleared only in
    // onDismissFinished.
    var inspectDialog by remember { mutableStateOf<InspectDialogState?>(null) }
    var inspectVisible by remember { mutableStateOf(false) }
    // The delete confirmation uses the same two-state pattern: deleteConfirm keeps the snapshot
    // until onDismissed runs after deleteVisible has gone false.
    var deleteConfirm by remember { mutableStateOf<BackupSnapshotUi?>(null) }
    var deleteVisible by remember { mutableStateOf(false) }
    // Snapshot whose policy dialog is open. BackupPolicyDialog composes nothing while this is
    // null.
    var showPolicyDialogFor by remember { mutableStateOf<BackupSnapshotUi?>(null) }
    var policyVisible by remember { mutableStateOf(false) }
    // Reset to SKIP_EXISTING whenever a row's restore action opens the dialog, so an earlier
    // choice does not carry over to the next snapshot.
    var selectedPolicy by remember { mutableStateOf(BackupRestorePolicy.SKIP_EXISTING) }
    // Holds the snapshot and policy confirmed in the policy dialog until the dialog has finished
    // closing. That keeps the restore from starting while the dialog is still visible.
    var pendingRestore by remember { mutableStateOf<Pair<BackupSnapshotUi, BackupRestorePolicy>?>(null) }
    // Drives the progress dialog. It stays true after a restore ends, until the dialog clears it,
    // which is why the lock also checks progressState.finished.
    var restoring by remember { mutableStateOf(false) }
    // Replaced by a fresh BackupProgressState at each restore start, then advanced by each
    // progress report through BackupProgressState.apply.
    var progressState by remember { mutableStateOf(BackupProgressState()) }
    // Kept so the progress dialog's cancel action can reach the running restore. It is cleared in
    // the restore coroutine's finally.
    var restoreJob by remember { mutableStateOf<Job?>(null) }

    // A restore counts as running only while its dialog flag is up and progress has not finished.
    // For example, restoring = true with finished = true leaves the list actions enabled while the
    // finished dialog is still shown.
    val restoreInProgress = restoring && !progressState.finished
    // 导出、校验、加载列表或恢复进行中时，列表操作不可用
    val vaultBusy = exporting || inspectingName != null || deletingName != null || listLoading || restoreInProgress

    // Passes whichever of inspectingName or deletingName is set to currentlyLocked. If locked, it
    // only posts a warning and returns without launching anything.
    fun startExport() {
        if (currentlyLocked(exporting, inspectingName ?: deletingName, listLoading, restoring, progressState)) {
            vaultMessage = VaultMessage("当前有其他备份操作正在进行，请稍后再试。", VaultNoticeTone.Warning)
            return
        }
        // Inside the coroutine it first marks exporting and clears the old message, then exports,
        // then refreshes the list without placeholders.
        scope.launch {
            exporting = true
            vaultMessage = null
            try {
                // Uses the fs parameter when given, else the lazily created directory store,
                // together with the chosen metadata and the newest export callback.
                val vm = BackupVaultForUi(
                    fs = fs ?: fallbackFs.value,
                    meta = vaultMeta,
                    onExport = currentOnExport,
                )
                // Only a Failure posts a message. A successful export shows nothing here and
                // becomes visible through the refreshed list.
                val result = vm.exportSnapshot()
                if (result is BackupActionResult.Failure) {
                    vaultMessage = VaultMessage(result.message, VaultNoticeTone.Error)
                }
                // The refresh runs after both outcomes of the export. showPlaceholders = false
                // keeps the current rows on screen while each snapshot is inspected again.
                refreshVault(
                    listLoadingState, listErrorState, fs, fallbackFs, snapshotsState,
                    onExportState, resumeHintState, auditStateState, showPlaceholders = false,
                )
            } finally {
                // Runs in finally, so exporting is reset even when the export or the refresh
                // throws or is cancelled.
                exporting = false
            }
        }
    }

    // Launches the restore and stores its Job for cancellation. This function does not check
    // currentlyLocked itself; its caller in onDismissFinished does that check just before calling
    // it.
    fun startRestore(target: BackupSnapshotUi, policy: BackupRestorePolicy) {
        restoreJob = scope.launch {
            try {
                // Closing the policy dialog, raising restoring and resetting progress happen
                // inside the coroutine, before the restore call, so the progress dialog opens with
                // an empty state.
                policyVisible = false
                restoring = true
                progressState = BackupProgressState()
                vaultMessage = null
                // This BackupVaultForUi receives the store plus the newest export and restore
                // callbacks, but no metadata.
                val vm = BackupVaultForUi(
                    fs = fs ?: fallbackFs.value,
                    onExport = currentOnExport,
                    onRestore = currentOnRestore,
                )
                // Each progress report is folded into progressState through apply. Writing the
                // delegated state recomposes the progress dialog at each step.
                when (val result = vm.restoreSnapshot(target.name, policy, progress = { p ->
                    progressState = progressState.apply(p)
                })) {
                    is BackupActionResult.Success -> {
                        // On success the applied callback runs before the message and the refresh,
                        // so in-memory data is reloaded before the list is re-read.
                        currentOnRestoreApplied()
                        vaultMessage = VaultMessage(
                            "已恢复本机快照「${target.name}」并回填内存。",
                            VaultNoticeTone.Success,
                        )
                        // Re-reads listing, journal and audit after a successful restore, keeping
                        // the current rows visible meanwhile.
                        refreshVault(
                            listLoadingState, listErrorState, fs, fallbackFs, snapshotsState,
                            onExportState, resumeHintState, auditStateState, showPlaceholders = false,
                        )
                    }
                    is BackupActionResult.Failure -> {
                        // A Failure shows its own message as an error. currentOnRestoreApplied is
                        // not called on this branch.
                        vaultMessage = VaultMessage(
                            result.message,
                            VaultNoticeTone.Error,
                        )
                        // 刷新后顶部可显示「上次恢复未完成」
                        refreshVault(
                            listLoadingState, listErrorState, fs, fallbackFs, snapshotsState,
                            onExportState, resumeHintState, auditStateState, showPlaceholders = false,
                        )
                    }
                }
            } finally {
                // Runs on every exit, including cancellation, so a later cancel does not act on a
                // finished job. restoring is left for the progress dialog to clear.
                restoreJob = null
            }
        }
    }

    // Keyed on dirPath and fs. The first composition, and any change to either key, cancels the
    // previous run and refreshes with placeholders, so the names appear before inspection
    // finishes.
    LaunchedEffect(dirPath, fs) {
        refreshVault(
            listLoadingState, listErrorState, fs, fallbackFs, snapshotsState,
            onExportState, resumeHintState, auditStateState, showPlaceholders = true,
        )
    }

    // Fixed header above a LazyColumn that takes the remaining height through weight(1f). The
    // dialogs are emitted after this Column.
    Column(
        modifier = Modifier.fillMaxSize().background(DsColor.bgPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BackupVaultHeader(onBack = onBack)

        // Items in order: overview card, optional page message, secrets card, optional resume
        // warning, optional directory error, section header, then loading, empty or snapshot rows,
        // and the footer.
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
                // Both actions are disabled while vaultBusy. Each pill also switches its label
                // while its own work (exporting or listLoading) is running.
                VaultOverviewCard(
                    snapshotCount = snapshots.size,
                    exporting = exporting,
                    refreshing = listLoading,
                    actionsEnabled = !vaultBusy,
                    onExport = { startExport() },
                    onRefresh = {
                        scope.launch {
                            // A manual refresh keeps the current rows and is launched on the
                            // screen scope. No Job is kept for it.
                            refreshVault(
                                listLoadingState, listErrorState, fs, fallbackFs, snapshotsState,
                                onExportState, resumeHintState, auditStateState, showPlaceholders = false,
                            )
                        }
                    },
                )
            }

            // Emitted only while a message exists. Its title comes from noticeTitle for the
            // message's tone.
            vaultMessage?.let { msg ->
                item {
                    VaultNotice(
                        title = noticeTitle(msg.tone),
                        body = msg.text,
                        tone = msg.tone,
                        modifier = Modifier.padding(horizontal = DsPageHPadding, vertical = 6.dp),
                    )
                }
            }

            // 密钥边界说明：始终展示。
            item { SecretsNoticeCard(auditState) }

            // Adds the warning only when the journal reports unfinished. A null or finished
            // journal adds no item.
            resumeHint?.let { hint ->
                if (hint.unfinished) {
                    item {
                        VaultNotice(
                            title = "上次恢复未完成",
                            body = "${hint.message}\n为避免覆盖不完整的数据，引擎已阻止开始新的恢复。",
                            tone = VaultNoticeTone.Warning,
                            modifier = Modifier.padding(horizontal = DsPageHPadding, vertical = 6.dp),
                        )
                    }
                }
            }

            // Placed above the rows, so the error stays visible next to any rows kept from an
            // earlier load.
            listError?.let { err ->
                item {
                    VaultNotice(
                        title = "备份目录不可读",
                        body = err,
                        tone = VaultNoticeTone.Error,
                        modifier = Modifier.padding(horizontal = DsPageHPadding, vertical = 6.dp),
                    )
                }
            }

            item {
                // takeIf turns a count of 0 into null, so the header shows no count badge when
                // there are no snapshots.
                DsSectionHeader(
                    "本机快照",
                    count = snapshots.size.takeIf { it > 0 }?.toString(),
                )
            }

            when {
                // Branches are checked in order. Loading with no rows shows the loading card. No
                // rows and no error shows the empty card. No rows with an error adds nothing here.
                // Otherwise the rows are listed, so a refresh with rows present skips the loading
                // card.
                listLoading && snapshots.isEmpty() -> item { VaultLoadingCard() }
                // The if has no else, so with no rows and an error set this branch emits no item.
                snapshots.isEmpty() -> if (listError == null) item {
                    EmptyVaultCard(
                        onCreate = { startExport() },
                        enabled = !vaultBusy,
                    )
                }
                else -> item {
                    // All snapshot rows are composed inside a single lazy item rather than one
                    // item per snapshot.
                    DsGroupCard(modifier = Modifier.padding(horizontal = DsPageHPadding)) {
                        snapshots.forEachIndexed { index, snap ->
                            if (index > 0) {
                                // A divider goes above every row except the first, inset past the
                                // row's leading area.
                                DsDivider(inset = DsGroupRowH + DsInset.Medium)
                            }
                            // The first row is flagged as latest. refreshVault publishes inspected
                            // rows sorted newest first, so index 0 is the newest once inspection
                            // has run.
                            BackupSnapshotRow(
                                snapshot = snap,
                                isLatest = index == 0,
                                actionsEnabled = !vaultBusy,
                                busyLabel = when (snap.name) {
                                    // Matches the row's name against the active inspect or delete
                                    // name. When neither matches, including when both are null,
                                    // the label is null.
                                    inspectingName -> "正在校验…"
                                    deletingName -> "正在删除…"
                                    else -> null
                                },
                                onInspect = {
                                    if (currentlyLocked(exporting, inspectingName ?: deletingName, listLoading, restoring, progressState)) {
                                        // Same lock check and warning as export. No busy state is
                                        // set when locked.
                                        vaultMessage = VaultMessage(
                                            "当前有其他备份操作正在进行，请稍后再试。",
                                            VaultNoticeTone.Warning,
                                        )
                                    } else {
                                        scope.launch {
                                            // Marks the row busy inside the coroutine and clears
                                            // it in finally, which covers success, failure and
                                            // cancellation.
                                            inspectingName = snap.name
                                            vaultMessage = null
                                            try {
                                                // Inspection needs only a store, so no metadata or
                                                // callbacks are passed.
                                                val vm = BackupVaultForUi(fs = fs ?: fallbackFs.value)
                                                // Requests at most INSPECT_ENTRY_LIMIT listed
                                                // entries. On success the dialog gets the verified
                                                // flag, manifest, message, entry count and total
                                                // bytes from the result.
                                                when (val inspect = vm.inspectSnapshot(snap.name, listLimit = INSPECT_ENTRY_LIMIT)) {
                                                    is BackupActionResult.Success -> {
                                                        inspectDialog = InspectDialogState(
                                                            snap.name, inspect.value.verified, inspect.value.manifest,
                                                            inspect.value.message, inspect.value.entryCount, inspect.value.totalBytes,
                                                        )
                                                        // Content is assigned before visibility, so the
                                                        // dialog never becomes visible without state.
                                                        inspectVisible = true
                                                    }
                                                    is BackupActionResult.Failure -> {
                                                        // On failure no dialog opens; the snapshot name and
                                                        // the failure text go into an error message.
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
                                onRestore = {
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

            // Shows dirPath as given, including when a separate fs parameter is supplied.
            item { VaultFooter(dirPath) }
        }
    }

    // Stays composed while inspectDialog is set. Dismissing only hides it, and onDismissFinished
    // then clears the content after the exit animation.
    inspectDialog?.let { state ->
        BackupInspectDialog(
            visible = inspectVisible,
            state = state,
            onDismissRequest = { inspectVisible = false },
            onDismissFinished = { inspectDialog = null },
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
                    if (currentlyLocked(exporting, inspectingName ?: deletingName, listLoading, restoring, progressState)) {
                        // The lock is checked when the delete button is pressed, after the dialog
                        // was opened, so an action started meanwhile still blocks deletion.
                        vaultMessage = VaultMessage(
                            "当前有其他备份操作正在进行，请稍后再试。",
                            VaultNoticeTone.Warning,
                        )
                    } else {
                        // store.delete runs on the IO dispatcher, and only its Boolean result
                        // picks the branch below.
                        scope.launch {
                            // Set inside the coroutine and cleared in finally, so the row's busy
                            // label disappears however the deletion ends.
                            deletingName = snap.name
                            try {
                                // Deletion targets the fs parameter when given, else the directory
                                // store, which is created here if it was never read before.
                                val store = fs ?: fallbackFs.value
                                // The store deletes by snapshot file name.
                                when (withContext(Dispatchers.IO) { store.delete(snap.name) }) {
                                    // On success the list is refreshed without placeholders, and
                                    // the deleted row drops out because its name is no longer
                                    // listed.
                                    true -> {
                                        vaultMessage = VaultMessage("已删除本机备份「${snap.name}」。", VaultNoticeTone.Info)
                                        refreshVault(
                                            listLoadingState, listErrorState, fs, fallbackFs, snapshotsState,
                                            onExportState, resumeHintState, auditStateState, showPlaceholders = false,
                                        )
                                    }
                                    // On a false result no refresh runs, so the rows stay as they
                                    // were.
                                    false -> {
                                        vaultMessage = VaultMessage(
                                            "删除失败，请稍后重试。",
                                            VaultNoticeTone.Error,
                                        )
                                    }
                                }
                            } finally {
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
        snapshot = showPolicyDialogFor,
        selected = selectedPolicy,
        blockedByJournal = resumeHint?.unfinished == true,
        onSelect = { selectedPolicy = it },
        onConfirm = {
            showPolicyDialogFor?.let { snap ->
                pendingRestore = snap to selectedPolicy
                // Only hides the dialog. The restore starts later, in onDismissFinished, from
                // pendingRestore.
                policyVisible = false
            }
        },
        onDismissRequest = { policyVisible = false },
        onDismissFinished = {
            val pending = pendingRestore
            pendingRestore = null
            showPolicyDialogFor = null
            if (pending != null) {
                // The lock is checked again when the dialog has finished closing, not when confirm
                // was pressed. Cancel or dismiss leaves pending null, so nothing starts.
                if (currentlyLocked(exporting, inspectingName ?: deletingName, listLoading, restoring, progressState)) {
                    vaultMessage = VaultMessage("当前有其他备份操作正在进行，请稍后再试。", VaultNoticeTone.Warning)
                } else {
                    // pending.first is the snapshot and pending.second the chosen policy, as
                    // stored in onConfirm.
                    startRestore(pending.first, pending.second)
                }
            }
        },
    )

    // Receives restoring and progressState plus three callbacks: one clears restoring, one cancels
    // the job and posts an info message, and one resets progressState to a fresh state.
    BackupProgressDialog(
        restoring,
        progressState,
        { restoring = false },
        {
            // Cancels the job and clears restoring together. The restore coroutine's finally then
            // clears restoreJob.
            restoreJob?.cancel()
            restoring = false
            vaultMessage = VaultMessage("已取消恢复：校验阶段尚未写入任何数据。", VaultNoticeTone.Info)
        },
        { progressState = BackupProgressState() },
    )
}

/**
 * Returns fs when non-null. Otherwise it reads the lazy, which builds the DirectoryBackupFs on
 * first use.
 */
internal fun resolveFs(fs: BackupFs?, lazy: Lazy<DirectoryBackupFs>): BackupFs = fs ?: lazy.value

/**
 * Like the single-holder helpers below, it only reads or assigns .value and adds no other logic.
 */
internal fun snapshotList(state: MutableState<List<BackupSnapshotUi>>): List<BackupSnapshotUi> = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessage(state: MutableState<String?>): String? = state.value

private fun auditState(state: MutableState<SecretsAuditState>): SecretsAuditState = state.value

private fun resumeState(state: MutableState<BackupResume?>): BackupResume? = state.value

/**
 * isLocked, pendingMessage, isBusy, isRunning and progressState are the readers used by the
 * MutableState overload of currentlyLocked.
 */
private fun isLocked(state: MutableState<Boolean>): Boolean = state.value

internal fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pendingMessage(state: MutableState<String?>): String? = state.value

private fun selectedPath(state: MutableState<String?>): String? = state.value

private fun message(state: MutableState<VaultMessage?>): VaultMessage? = state.value

private fun inspectState(state: MutableState<InspectDialogState>): InspectDialogState = state.value

private fun showInspect(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowInspect(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedSnapshot(state: MutableState<BackupSnapshotUi?>): BackupSnapshotUi? = state.value

private fun showRestore(state: MutableState<Boolean>): Boolean = state.value

private fun setShowRestore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun restoreTarget(state: MutableState<BackupSnapshotUi?>): BackupSnapshotUi? = state.value

private fun showDelete(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDelete(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun restorePolicy(state: MutableState<BackupRestorePolicy>): BackupRestorePolicy = state.value

private fun pendingRestore(
    state: MutableState<Pair<BackupSnapshotUi, BackupRestorePolicy>?>,
): Pair<BackupSnapshotUi, BackupRestorePolicy>? = state.value

private fun isRunning(state: MutableState<Boolean>): Boolean = state.value

private fun setRunning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun progressState(state: MutableState<BackupProgressState>): BackupProgressState = state.value

private fun job(state: MutableState<Job?>): Job? = state.value

/** 把轮询到的恢复日志并入进度：写入中取已应用条目数（只增不减），终态记为完成或失败。 */
internal fun applyJournalRecord(record: BackupJournalRecord, progressState: MutableState<BackupProgressState?>) {
    // A null holder starts from a default BackupProgressState, so the first journal record still
    // yields a complete state.
    val current = progressState.value ?: BackupProgressState()
    // Journal DONE and FAILED map to DONE and ERROR, and every other phase to APPLYING.
    // appliedEntries never decreases: with 7 so far, a record listing 5 paths keeps 7, while 9
    // paths gives 9. detail changes only when failedPath is present, and applyStarted is set for
    // any record.
    progressState.value = current.copy(
        phase = when (record.phase) {
            BackupRestorePhase.DONE -> BackupProgressPhase.DONE
            BackupRestorePhase.FAILED -> BackupProgressPhase.ERROR
            else -> BackupProgressPhase.APPLYING
        },
        appliedEntries = maxOf(current.appliedEntries, record.appliedPaths.size),
        detail = record.failedPath?.let { "失败条目：$it" } ?: current.detail,
        applyStarted = true,
    )
}

/** 目录能列出即视为可用。 */
private fun BackupFs.isAvailable(): Boolean = runCatching { list() }.isSuccess

// The same lock read from plain values, as the screen holds its state.
private fun currentlyLocked(
    exporting: Boolean,
    busyName: String?,
    listLoading: Boolean,
    restoring: Boolean,
    progress: BackupProgressState,
): Boolean = exporting || busyName != null || listLoading || (restoring && !progress.finished)

// Locked while the lock flag is set, a message is pending, work is busy,
// or a run is active and its progress has not finished yet.
private fun currentlyLocked(
    locked: MutableState<Boolean>,
    pendingMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    running: MutableState<Boolean>,
    progress: MutableState<BackupProgressState>,
): Boolean = isLocked(locked) ||
    pendingMessage(pendingMessage) != null ||
    isBusy(busy) ||
    (isRunning(running) && !progressState(progress).finished)

/**
 * Reloads the vault listing, inspects every snapshot one by one and publishes the rows,
 * the resume journal and the secrets audit to the UI state.
 *
 * With [showPlaceholders] the rows are first replaced by bare name/date placeholders;
 * otherwise rows whose snapshot is gone are dropped and the rest stay until re-inspected.
 */
internal suspend fun refreshVault(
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
    // The loading flag is raised and the old error cleared on Main before any IO, so the UI shows
    // loading even if resolving the store throws.
    withContext(Dispatchers.Main) {
        listLoading.value = true
        listError.value = null
    }
    try {
        // Runs on IO because reading the lazy may construct the DirectoryBackupFs.
        val fsRef = withContext(Dispatchers.IO) { resolveFs(fs, fallbackFs) }
        // Placeholders keep the order returned by BackupVault.list(); rows are sorted only when
        // inspected rows are published.
        val snapshots = withContext(Dispatchers.IO) { BackupVault(fsRef).list() }
        withContext(Dispatchers.Main) {
            // With placeholders, every row is rebuilt from name and createdAt alone. Otherwise
            // existing rows are filtered to names still listed and keep their earlier inspection
            // data. Rows A, B, C with a listing of B, C, D leave B and C until D's inspection adds
            // it.
            if (showPlaceholders) {
                rows.value = snapshots.map { snapshot -> BackupSnapshotUi(snapshot.name, snapshot.createdAt) }
            } else {
                val names = snapshots.map { snapshot -> snapshot.name }.toSet()
                rows.value = rows.value.filter { row -> names.contains(row.name) }
            }
        }
        // Collects fresh rows in listing order for the final wholesale replacement.
        val inspectedRows = ArrayList<BackupSnapshotUi>(snapshots.size)
        for (snapshot in snapshots) {
            // Snapshots are inspected one at a time on IO. An exception here jumps to the catch
            // below, and the remaining snapshots are not inspected.
            val inspected = withContext(Dispatchers.IO) { BackupEngine.inspect(fsRef, snapshot.name) }
            val row = inspectedRow(snapshot, inspected)
            inspectedRows.add(row)
            // Publish each inspected row as soon as it is ready.
            withContext(Dispatchers.Main) {
                // Each new row replaces any row with the same name, and the list is re-sorted, so
                // rows take their newest-first places as they finish.
                rows.value = (rows.value.filter { it.name != row.name } + row).sortedWith(BACKUP_NEWEST_FIRST)
            }
        }
        // Failures while reading the journal or building the audit become null, so they never turn
        // into a listing error.
        val journal = withContext(Dispatchers.IO) { runCatching { BackupJournal(fsRef).resume() }.getOrNull() }
        // Calls the newest export callback through its State holder, then audits that snapshot's
        // preference keys. A null result becomes Unavailable below.
        val audit = withContext(Dispatchers.IO) { runCatching { currentOnExport.value.invoke().auditOf() }.getOrNull() }
        withContext(Dispatchers.Main) {
            // Replaces the rows with the freshly inspected set, so only rows for snapshots in this
            // listing remain.
            rows.value = inspectedRows.sortedWith(BACKUP_NEWEST_FIRST)
            resumeState.value = journal
            auditState.value = if (audit != null) SecretsAuditState.Ready(audit) else SecretsAuditState.Unavailable
            listLoading.value = false
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so cancelling the coroutine (for example by a key change in
        // LaunchedEffect) is not shown as a directory error.
        throw e
    } catch (e: Exception) {
        // Loading ends, the error text comes from messageOf, and the audit becomes Unavailable.
        // Rows published before the failure stay on screen.
        withContext(Dispatchers.Main) {
            listLoading.value = false
            listError.value = e.messageOf()
            auditState.value = SecretsAuditState.Unavailable
        }
    }
}

@Composable
private fun BackupVaultHeader(onBack: () -> Unit) {
    // Back button, a title column that takes the remaining width through weight(1f), and a
    // trailing badge.
    Row(
        Modifier
            .fillMaxWidth()
            .dsTopBar(58.dp)
            .dsSafeHorizontal()
            .padding(horizontal = dsPageHPadding, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        VaultBackButton(onBack)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("备份与恢复", style = DsType.pageTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(1.dp))
            Text("本机快照 · 校验 · 轮转", style = DsType.rowDesc, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        DsBadge("v2", DsBadgeKind.Primary)
    }
}

@Composable
private fun VaultBackButton(onBack: () -> Unit) {
    // The click handler plays the haptic first and then calls onBack.
    val haptic = rememberDsHaptic()
    // Read once during composition and captured by the Canvas draw lambda.
    val titleColor = DsColor.textTitle
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(DsColor.glass)
            .border(1.dp, DsColor.glassBorder, CircleShape)
            .clickable { haptic(DsHapticType.VirtualKey); onBack() },
        contentAlignment = Alignment.Center,
    ) {
        // Left-pointing chevron drawn as two rounded strokes
        Canvas(Modifier.size(20.dp)) {
            // Coordinates are fractions of the canvas size. Both strokes meet at (0.34w, 0.5h),
            // and the stroke width is 0.09 of the width, about 1.8.dp on the 20.dp canvas.
            val w = size.width
            val h = size.height
            val stroke = w * 0.09f
            drawLine(titleColor, Offset(w * 0.72f, h * 0.22f), Offset(w * 0.34f, h * 0.5f), stroke, StrokeCap.Round)
            drawLine(titleColor, Offset(w * 0.34f, h * 0.5f), Offset(w * 0.72f, h * 0.78f), stroke, StrokeCap.Round)
        }
    }
}

// The vault overview card with its snapshot count, its explanatory texts and
// its export and refresh actions.
@Composable
private fun VaultOverviewCard(
    snapshotCount: Int,
    exporting: Boolean,
    refreshing: Boolean,
    actionsEnabled: Boolean,
    onExport: () -> Unit,
    onRefresh: () -> Unit,
) {
    DsGroupCard(
        modifier = Modifier.padding(horizontal = DsPageHPadding, vertical = 6.dp),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "生成本机快照", style = DsType.rowTitle, maxLines = 1)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "课程、课表、偏好与文件打包为 v2 快照，逐条 SHA-256 校验后写入本机目录。",
                        style = DsType.rowDesc,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(10.dp))
                DsBadge(text = "AHUTBK", kind = DsBadgeKind.Info)
            }

            Spacer(Modifier.height(12.dp))

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // snapshotCount is the current number of rows, which can include placeholders that
                // have not been inspected yet.
                Text(
                    text = "已有 $snapshotCount 份快照",
                    style = DsType.rowDesc.copy(color = DsColor.textBody),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // The retention count here is fixed text and is not read from any value in this
                // screen.
                Text(text = "保留最新 5 份", style = DsType.rowDesc, maxLines = 1)
            }

            Spacer(Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Enabled only when the page is idle and no export is running. The label switches
                // while exporting.
                BackupActionPill(
                    label = if (exporting) "正在备份…" else "立即备份",
                    onClick = onExport,
                    modifier = Modifier.weight(1f),
                    style = BackupActionStyle.Primary,
                    enabled = actionsEnabled && !exporting,
                    compact = false,
                )
                // Shares the row with the export pill in a 1 : 0.55 width ratio, and is disabled
                // while vaultBusy or while a listing is loading.
                BackupActionPill(
                    label = if (refreshing) "刷新中…" else "刷新",
                    onClick = onRefresh,
                    modifier = Modifier.weight(0.55f),
                    style = BackupActionStyle.Soft,
                    enabled = actionsEnabled && !refreshing,
                    compact = false,
                )
            }

            Spacer(Modifier.height(10.dp))
            Text(
                text = "快照文件名由创建时间与内容短哈希组成；超过保留数量时引擎自动轮转，未知文件不会被动。",
                style = DsType.rowDesc,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One audit status line in the given color, cut with an ellipsis after three lines.
 */
@Composable
private fun AuditLine(
    text: String,
    color: Color,
) {
    Text(
        text = text,
        style = DsType.rowDesc.copy(color = color),
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Shown only while a listing is loading and there are no rows yet.
 */
@Composable
internal fun VaultLoadingCard() {
    DsGroupCard(modifier = Modifier.padding(horizontal = dsPageHPadding)) {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 28.dp),
            text = "正在读取本机归档…",
            style = DsType.rowDesc,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Empty-state card whose button triggers the same export action as the overview card, with the
 * same enabled rule.
 */
@Composable
private fun EmptyVaultCard(
    onCreate: () -> Unit,
    enabled: Boolean,
) {
    DsGroupCard(modifier = Modifier.padding(horizontal = dsPageHPadding)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("还没有本机快照", style = DsType.rowTitle, maxLines = 1)
            Spacer(Modifier.height(5.dp))
            Text(
                text = "点击「立即备份」生成第一份经过校验的备份。",
                style = DsType.rowDesc,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
            Spacer(Modifier.height(14.dp))
            // Positional arguments map to label, onClick, modifier, style, enabled and compact, in
            // the order the overview card passes them by name.
            BackupActionPill(
                "立即备份",
                onCreate,
                Modifier.width(160.dp),
                BackupActionStyle.Primary,
                enabled,
                false,
            )
        }
    }
}

@Composable
private fun VaultFooter(pathText: String) {
    // Footer with the storage location and fixed descriptive lines. Only pathText varies.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dsPageHPadding, vertical = 18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("保存位置", style = DsType.sectionHeader, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text(
            text = pathText,
            style = DsType.rowDesc,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(9.dp))
        Text(
            text = "AHUTBK v2 · 逐条 SHA-256 校验 · 最多保留 5 份，超出自动轮转",
            style = DsType.rowDesc,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "恢复只增不删：归档里没有的偏好键与文件保持本机现状。",
            style = DsType.rowDesc,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Dialog that shows the verification result of a backup: the badge, the message,
// and the manifest details with the first entries.
@Composable
private fun BackupInspectDialog(
    visible: Boolean,
    state: InspectDialogState,
    onDismissRequest: () -> Unit,
    onDismissFinished: () -> Unit,
) {
    // The shell itself does not scroll; the details scroll inside their own box, which is capped
    // at 300.dp.
    DsDialogShell(
        visible = visible,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        scrollable = false,
    ) {
        Text(
            "备份校验",
            modifier = Modifier.fillMaxWidth(),
            style = DsType.dialogTitle.copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            state.name,
            modifier = Modifier.fillMaxWidth(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(9.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The badge reflects state.verified only; an unparsed manifest still shows the badge.
            DsBadge(text = if (state.verified) "完整" else "损坏", kind = if (state.verified) DsBadgeKind.Success else DsBadgeKind.Error)
        }
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The result message uses the helper color when verified and the error color
                // otherwise.
                Text(
                    state.message,
                    modifier = Modifier.fillMaxWidth(),
                    style = DsType.dialogMessage.copy(
                        color = if (state.verified) DsColor.textHelper else DsColor.errorText,
                        textAlign = TextAlign.Center,
                    ),
                )
                Spacer(Modifier.height(12.dp))
                val manifest = state.manifest
                // A null manifest replaces all detail lines with a single notice, so no entry list
                // is shown.
                if (manifest == null) {
                    Text(
                        "清单无法解析，无法展示详细信息。",
                        modifier = Modifier.fillMaxWidth(),
                        style = DsType.dialogMessage.copy(color = DsColor.errorText, textAlign = TextAlign.Center),
                    )
                } else {
                    // Each InspectLine renders one labelled field taken from the parsed manifest.
                    InspectLine("格式", "${manifest.format} v${manifest.version} · schema ${manifest.schemaVersion}")
                    InspectLine("创建", formatBackupTime(manifest.createdAt))
                    InspectLine("来源", "${manifest.appId} ${manifest.appVersion}")
                    // A blank device label falls back to placeholder text.
                    InspectLine("设备", manifest.deviceLabel.ifBlank { "未标注" })
                    // Count and size come from the inspection state, not from manifest.entries.
                    InspectLine("条目", "${state.entryCount} 项 · ${formatBackupBytes(state.totalBytes)}")
                    // Shows the count of removed keys only when it is above zero; otherwise a
                    // fixed text.
                    InspectLine("脱敏", if (manifest.secretsRedactedCount > 0) "${manifest.secretsRedactedCount} 个键已剔除" else "无敏感键")
                    if (manifest.entries.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text("条目清单", maxLines = 1, style = DsType.sectionHeader)
                        // Only the first ten entries are listed.
                        manifest.entries.take(INSPECT_ENTRY_LIMIT).forEach { entry ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    entry.path,
                                    modifier = Modifier.weight(1f),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = DsType.rowDesc,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(kindLabel(entry.kind), maxLines = 1, style = DsType.badge.copy(color = DsColor.textHelper))
                                Spacer(Modifier.width(6.dp))
                                Text(formatBackupBytes(entry.bytes), maxLines = 1, style = DsType.badge.copy(color = DsColor.textBody))
                            }
                        }
                        // The remainder line appears only past the limit. 12 entries give 10 rows
                        // and a remainder of 2.
                        if (manifest.entries.size > INSPECT_ENTRY_LIMIT) {
                            Spacer(Modifier.height(4.dp))
                            Text("另有 ${manifest.entries.size - INSPECT_ENTRY_LIMIT} 项未展开", maxLines = 1, style = DsType.rowDesc)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // The single close action reuses onDismissRequest, so it dismisses the same way as the
        // shell's own dismiss request.
        DsDialogActions(
            actions = listOf(
                DsDialogAction("关闭", DsDialogActionRole.Confirm, onClick = onDismissRequest),
            ),
        )
    }
}

@Composable
private fun InspectLine(label: String, value: String) {
    // Two columns: a fixed 54.dp label and a value that takes the remaining width with up to two
    // lines.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.width(54.dp),
            style = DsType.rowDesc.copy(color = DsColor.textHelper),
            maxLines = 1,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            style = DsType.rowDesc.copy(color = DsColor.textBody),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun BackupPolicyDialog(
    visible: Boolean,
    snapshot: BackupSnapshotUi?,
    selected: BackupRestorePolicy,
    blockedByJournal: Boolean,
    onSelect: (BackupRestorePolicy) -> Unit,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
    onDismissFinished: () -> Unit,
) {
    // With no snapshot nothing is composed, so the shell disappears once showPolicyDialogFor is
    // cleared after the dialog finishes closing.
    snapshot ?: return
    // Taps outside do not dismiss this dialog; it closes only through its actions or
    // onDismissRequest.
    DsDialogShell(
        visible = visible,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        dismissOnClickOutside = false,
    ) {
        Text(
            "恢复备份",
            modifier = Modifier.fillMaxWidth(),
            style = DsType.dialogTitle.copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            snapshot.name,
            modifier = Modifier.fillMaxWidth(),
            style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.dp))
        // Each option's click lambda is remembered per onSelect, so the same lambda instance is
        // reused while onSelect is unchanged.
        PolicyOption(
            label = BackupRestorePolicy.OVERWRITE.label,
            description = "归档中的偏好键与文件覆盖本机同名内容；归档里没有的数据保持不变。",
            selected = selected == BackupRestorePolicy.OVERWRITE,
            onClick = remember(onSelect) { { onSelect(BackupRestorePolicy.OVERWRITE) } },
        )
        Spacer(Modifier.height(8.dp))
        PolicyOption(
            label = BackupRestorePolicy.SKIP_EXISTING.label,
            description = "只写入本机没有的偏好键与文件；已有内容一律保持原样。",
            selected = selected == BackupRestorePolicy.SKIP_EXISTING,
            onClick = remember(onSelect) { { onSelect(BackupRestorePolicy.SKIP_EXISTING) } },
        )
        Spacer(Modifier.height(10.dp))
        Text("恢复只增不删：不会删除本机现有数据。", style = DsType.dialogMessage, modifier = Modifier.fillMaxWidth())
        // The corruption note depends on the status from the last inspection; an UNKNOWN or
        // unverified placeholder row shows no note.
        if (snapshot.status == BackupSnapshotStatus.CORRUPT) {
            Spacer(Modifier.height(6.dp))
            Text(
                "该快照上次校验未通过；开始前会再次校验，校验失败不会写入任何数据。",
                style = DsType.dialogMessage.copy(color = DsColor.warningText),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Shown together with a disabled confirm action when the journal reports an unfinished
        // restore.
        if (blockedByJournal) {
            Spacer(Modifier.height(6.dp))
            Text(
                "本机存在未完成的恢复日志，恢复已被引擎阻止。",
                style = DsType.dialogMessage.copy(color = DsColor.errorText),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(18.dp))
        // The confirm action stays disabled while an unfinished restore journal blocks the engine.
        DsDialogActions(
            listOf(
                DsDialogAction("取消", DsDialogActionRole.Neutral, onClick = onDismissRequest),
                DsDialogAction("开始恢复", DsDialogActionRole.Confirm, enabled = !blockedByJournal, onClick = onConfirm),
            ),
        )
    }
}

// A single policy option row with a checkbox, a title and a description;
// tapping the row or the checkbox runs its click handler.
@Composable
private fun PolicyOption(
    label: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // One shape serves clip and border, so the border follows the same rounded corners as the
    // background.
    val shape = RoundedCornerShape(DsRadius.input)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) DsColor.primarySoft else DsColor.bgPress.copy(alpha = 0.4f))
            .border(1.dp, if (selected) DsColor.primary else DsColor.border, shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox ignores the new checked value and calls onClick, so tapping an option that
        // is already selected keeps it selected.
        DsCheckbox(checked = selected, onCheckedChange = { onClick() })
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                label,
                maxLines = 1,
                style = DsType.rowTitle.copy(color = if (selected) DsColor.primary else DsColor.textTitle),
            )
            Spacer(Modifier.height(2.dp))
            Text(description, style = DsType.rowDesc, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * 带色调的提示卡片：背景与强调色由 tone 决定，标题最多两行，正文最多八行。
 */
@Composable
private fun VaultNotice(
    title: String,
    body: String,
    tone: VaultNoticeTone,
    modifier: Modifier = Modifier,
) {
    // Tone picks a soft background; the matching accent below colors the title and the translucent
    // border.
    val background = when (tone) {
        VaultNoticeTone.Info -> DsColor.infoSoft
        VaultNoticeTone.Success -> DsColor.successSoft
        VaultNoticeTone.Warning -> DsColor.warningSoft
        VaultNoticeTone.Error -> DsColor.errorSoft
    }
    val accent = when (tone) {
        VaultNoticeTone.Info -> DsColor.info
        VaultNoticeTone.Success -> DsColor.successText
        VaultNoticeTone.Warning -> DsColor.warningText
        VaultNoticeTone.Error -> DsColor.errorText
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(DsShapes.input)
            .background(background)
            .border(1.dp, accent.copy(alpha = 0.55f), DsShapes.input)
            .padding(14.dp),
    ) {
        Column {
            Text(title, style = DsType.rowTitle.copy(color = accent), maxLines = 2)
            Spacer(Modifier.height(4.dp))
            Text(
                body,
                style = DsType.rowDesc.copy(color = DsColor.textBody),
                overflow = TextOverflow.Ellipsis,
                maxLines = 8,
            )
        }
    }
}

/**
 * 按标签聚合偏好键的密钥审计结果，高频标签靠前，同频按标签排序。
 */
internal fun BackupSnapshot.auditOf(): SecretsAuditSummary {
    // BackupSecrets.auditDetails receives only the preference key set.
    val details = BackupSecrets.auditDetails(preferences.keys)
    // Details are counted per label, sorted by count descending, then by label ascending. Labels
    // [a, b, a] become [(a, 2), (b, 1)].
    val byLabel = details.groupingBy { it.label }.eachCount().toList()
        .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
    // The total is the number of detail records, which equals the sum of the group counts.
    return SecretsAuditSummary(details.size, byLabel)
}

/**
 * Maps each entry kind to its short display label; the when covers all three kinds.
 */
private fun kindLabel(kind: BackupEntryKind): String = when (kind) {
    BackupEntryKind.PREFERENCES -> "偏好"
    BackupEntryKind.FILE -> "文件"
    BackupEntryKind.META -> "元数据"
}

/**
 * 将诊断结果映射为列表行；非诊断结果记为未知状态。
 */
internal fun inspectedRow(
    snapshot: BackupVault.Snapshot,
    result: BackupResult,
): BackupSnapshotUi {
    // A result other than Inspected gives status UNKNOWN, zero counts and no manifest, but its
    // message is still carried into the row.
    val inspected = result as? BackupResult.Inspected
    val manifest = inspected?.manifest
    // createdAt prefers the manifest time and falls back to the listing time when no manifest was
    // parsed.
    return BackupSnapshotUi(
        name = snapshot.name,
        createdAt = manifest?.createdAt ?: snapshot.createdAt,
        status = when {
            inspected == null -> BackupSnapshotStatus.UNKNOWN
            // Verified wins over the remaining case, so an Inspected result that is not verified
            // becomes CORRUPT.
            inspected.verified -> BackupSnapshotStatus.VERIFIED
            else -> BackupSnapshotStatus.CORRUPT
        },
        entryCount = inspected?.entryCount ?: 0,
        totalBytes = inspected?.totalBytes ?: 0L,
        redactedCount = manifest?.secretsRedactedCount ?: 0,
        manifest = manifest,
        message = result.message,
        inspected = true,
    )
}

/**
 * Maps each tone to the notice title used for page messages.
 */
private fun noticeTitle(tone: VaultNoticeTone): String = when (tone) {
    VaultNoticeTone.Info -> "提示"
    VaultNoticeTone.Success -> "操作成功"
    VaultNoticeTone.Warning -> "需要注意"
    VaultNoticeTone.Error -> "操作未完成"
}

/** 取可展示的错误文本，优先异常自身消息，消息为空白时退回异常类名。 */
internal fun Throwable.messageOf(): String =
    message?.takeIf { it.isNotBlank() } ?: this::class.java.simpleName

// Accessors for the delegated state held by BackupVaultScreen.
private fun backupVaultScreenLambda1(
    readSnapshot: State<() -> BackupSnapshot>,
): () -> BackupSnapshot = readSnapshot.value
private fun backupVaultScreenLambda2(
    readLocationTarget: State<() -> BackupRestoreTarget>,
): () -> BackupRestoreTarget = readLocationTarget.value
private fun backupVaultScreenLambda3(
    onBack: State<() -> Unit>,
): () -> Unit = onBack.value
/**
 * Each of these setters only assigns its second argument to the holder's value.
 */
private fun backupVaultScreenLambda8(
    snapshots: MutableState<List<BackupSnapshotUi>>,
    it: List<BackupSnapshotUi>,
) { snapshots.value = it }
private fun backupVaultScreenLambda14(
    durableName: MutableState<String?>,
    it: String,
) { durableName.value = it }
private fun backupVaultScreenLambda17(
    secretsAudit: MutableState<SecretsAuditState>,
    it: SecretsAuditState,
) { secretsAudit.value = it }
private fun backupVaultScreenLambda20(
    resume: MutableState<BackupResume?>,
    it: BackupResume?,
) { resume.value = it }
private fun backupVaultScreenLambda26(
    writtenName: MutableState<String?>,
    it: String?,
) { writtenName.value = it }
private fun backupVaultScreenLambda29(
    confirmDeleteName: MutableState<String?>,
    it: String?,
) { confirmDeleteName.value = it }
private fun backupVaultScreenLambda32(
    message: MutableState<VaultMessage?>,
    it: VaultMessage?,
) { message.value = it }
private fun backupVaultScreenLambda35(
    inspectDialog: MutableState<InspectDialogState>,
    it: InspectDialogState,
) { inspectDialog.value = it }
private fun backupVaultScreenLambda41(
    selectedRow: MutableState<BackupSnapshotUi?>,
    it: BackupSnapshotUi?,
) { selectedRow.value = it }
private fun backupVaultScreenLambda47(
    pendingRow: MutableState<BackupSnapshotUi?>,
    it: BackupSnapshotUi?,
) { pendingRow.value = it }
private fun backupVaultScreenLambda53(
    restorePolicy: MutableState<BackupRestorePolicy>,
    it: BackupRestorePolicy,
) { restorePolicy.value = it }

// Setters for the vault screen's remembered state.

private fun setSnapshotAndPolicy(state: MutableState<Pair<BackupSnapshotUi, BackupRestorePolicy>?>, value: Pair<BackupSnapshotUi, BackupRestorePolicy>?) {
    state.value = value
}

private fun setProgressState(state: MutableState<BackupProgressState>, value: BackupProgressState) {
    state.value = value
}

private fun setRestoreJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

// Deletes a snapshot off the main thread, updates the list on the main thread,
// then reloads the vault. Ignored while another operation holds the lock.
private fun deleteSnapshot(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    busyName: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    progress: MutableState<BackupProgressState>,
    busyLabel: MutableState<String?>,
    fs: BackupFs,
    fallbackFs: Lazy<DirectoryBackupFs>,
    rows: MutableState<List<BackupSnapshotUi>>,
    pageMessage: MutableState<VaultMessage?>,
    listError: MutableState<String?>,
    currentOnExport: State<() -> BackupSnapshot>,
    resumeState: MutableState<BackupResume?>,
    auditState: MutableState<SecretsAuditState>,
    snapshot: BackupSnapshotUi,
) {
    // Returns without a message when locked.
    if (currentlyLocked(exporting, busyName, listLoading, restoring, progress)) return
    // The busy name and label are set before launch, on the calling thread.
    busyName.value = snapshot.name
    busyLabel.value = "正在删除…"
    scope.launch {
        try {
            val deleted = withContext(Dispatchers.IO) {
                // If the given store returns false, the same name is tried on the directory store.
                // || stops at the first true, so the second call runs only after a false.
                fs.delete(snapshot.name) || fallbackFs.value.delete(snapshot.name)
            }
            // Busy state is cleared on Main before the rows and message are updated.
            withContext(Dispatchers.Main) {
                busyName.value = null
                busyLabel.value = null
                if (deleted) {
                    // The deleted row is removed locally right away, before the refresh re-lists
                    // the directory.
                    rows.value = rows.value.filterNot { it.name == snapshot.name }
                    pageMessage.value = VaultMessage("已删除快照", isError = false)
                } else {
                    pageMessage.value = VaultMessage("删除失败", isError = true)
                }
            }
            // Refreshes without placeholders after both outcomes. An exception from it falls into
            // the catch below and is reported as a deletion failure.
            refreshVault(listLoading, listError, fs, fallbackFs, rows, currentOnExport, resumeState, auditState, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On an exception the busy state is cleared and the exception message is appended to
            // the failure text.
            withContext(Dispatchers.Main) {
                busyName.value = null
                busyLabel.value = null
                pageMessage.value = VaultMessage("删除失败：${e.message}", isError = true)
            }
        }
    }
}

// Opens the restore confirmation for a snapshot, defaulting to skipping existing data.
private fun openRestore(
    exporting: MutableState<Boolean>,
    busyName: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    progress: MutableState<BackupProgressState>,
    restoreTarget: MutableState<BackupSnapshotUi?>,
    restorePolicy: MutableState<BackupRestorePolicy>,
    showRestoreDialog: MutableState<Boolean>,
    snapshot: BackupSnapshotUi,
) {
    // Returns without a message when locked. Otherwise it sets the target and the default policy
    // before showing the dialog, so the dialog never opens without a snapshot.
    if (currentlyLocked(exporting, busyName, listLoading, restoring, progress)) return
    restoreTarget.value = snapshot
    restorePolicy.value = BackupRestorePolicy.SKIP_EXISTING
    showRestoreDialog.value = true
}

/** 敏感信息处理说明 + 导出前脱敏审计。 */
@Composable
private fun SecretsNoticeCard(state: SecretsAuditState) {
    // Fixed explanatory text on top; the audit line below depends on state.
    DsGroupCard(modifier = Modifier.padding(horizontal = dsPageHPadding, vertical = 6.dp)) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(DsColor.warningSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("!", maxLines = 1, style = DsType.rowTitle.copy(color = DsColor.warningText))
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("敏感信息默认不写入", maxLines = 1, style = DsType.rowTitle)
                    Text("只备份数据，不备份凭据", maxLines = 1, style = DsType.rowDesc)
                }
                DsBadge(text = "自动脱敏", kind = DsBadgeKind.Warning)
            }
            Spacer(Modifier.height(11.dp))
            Text(
                text = "WebDAV 凭据、Cookie / 会话、密码 / 密钥、验证码、设备令牌、服务器令牌等按键名自动剔除；只记录数量，不记录键名和值。",
                style = DsType.rowDesc,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            // Loading and Unavailable show fixed lines; Ready shows the summary.
            when (state) {
                SecretsAuditState.Loading -> AuditLine("正在审计本机偏好键…", DsColor.textHelper)
                SecretsAuditState.Unavailable -> AuditLine(
                    "暂时无法读取本机偏好；导出时引擎仍会强制剔除敏感键。",
                    DsColor.warningText,
                )
                is SecretsAuditState.Ready -> {
                    val s = state.summary
                    // A total of zero or less shows the clean result. A positive total shows the
                    // count and, when groups exist, a joined line of label counts.
                    if (s.total <= 0) {
                        AuditLine("审计结果：本机未检出敏感键（0 个）。", DsColor.successText)
                    } else {
                        AuditLine("审计结果：检出 ${s.total} 个敏感键，导出时全部剔除。", DsColor.warningText)
                        // 分组摘要：只展示数量，键名与值绝不展示。
                        if (s.groups.isNotEmpty()) {
                            Spacer(Modifier.height(5.dp))
                            // Groups [(x, 2), (y, 1)] render as "x 2 · y 1". Only labels and
                            // counts are joined, never key names or values.
                            Text(
                                text = s.groups.joinToString(" · ") { (g, n) -> "$g $n" },
                                style = DsType.rowDesc.copy(color = DsColor.textBody),
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Exports a snapshot unless another vault operation is running, then refreshes the list.
private fun startExport(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    busyName: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    progress: MutableState<BackupProgressState>,
    pageMessage: MutableState<VaultMessage?>,
    fs: BackupFs?,
    fallbackFs: Lazy<DirectoryBackupFs>,
    meta: BackupMeta,
    currentOnExport: State<() -> BackupSnapshot>,
    auditState: MutableState<SecretsAuditState>,
    listError: MutableState<String?>,
    rows: MutableState<List<BackupSnapshotUi>>,
    resumeState: MutableState<BackupResume?>,
) {
    // Returns without a message when locked. exporting is raised and the message cleared before
    // launch, on the calling thread.
    if (currentlyLocked(exporting, busyName, listLoading, refreshing, progress)) return
    exporting.value = true
    pageMessage.value = null
    scope.launch {
        // If resolving the store throws, reportExportFailure runs on Main and the coroutine ends
        // before any export.
        val activeFs = try {
            withContext(Dispatchers.IO) { resolveFs(fs, fallbackFs) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { reportExportFailure(e, exporting, pageMessage) }
            return@launch
        }
        // buildExportOutcome runs on IO. Its result goes to applyExportOutcome on Main together
        // with exporting, auditState and pageMessage.
        val outcome = withContext(Dispatchers.IO) { buildExportOutcome(activeFs, meta, currentOnExport) }
        withContext(Dispatchers.Main) { applyExportOutcome(outcome, exporting, auditState, pageMessage) }
        // A failed refresh after a finished export is ignored.
        try {
            // Refreshes without placeholders once the outcome has been applied.
            refreshVault(listLoading, listError, fs, fallbackFs, rows, currentOnExport, resumeState, auditState, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }
}

// Verifies a snapshot unless another vault operation is running and shows the result.
private fun inspectSnapshot(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    busyName: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    progress: MutableState<BackupProgressState>,
    busyLabel: MutableState<String?>,
    fs: BackupFs?,
    fallbackFs: Lazy<DirectoryBackupFs>,
    pageMessage: MutableState<VaultMessage?>,
    rows: MutableState<List<BackupSnapshotUi>>,
    inspectState: MutableState<InspectDialogState?>,
    inspectVisible: MutableState<Boolean>,
    ui: BackupSnapshotUi,
) {
    // Returns without a message when locked. Otherwise the busy name and label are set before
    // launch.
    if (currentlyLocked(exporting, busyName, listLoading, refreshing, progress)) return
    busyName.value = ui.name
    busyLabel.value = "正在校验…"
    scope.launch {
        try {
            val activeFs = withContext(Dispatchers.IO) { resolveFs(fs, fallbackFs) }
            // Store resolution and inspection both run on IO before any UI state changes.
            val result = withContext(Dispatchers.IO) { inspectSnapshotResult(activeFs, ui) }
            withContext(Dispatchers.Main) {
                // inspectSnapshotDone receives the result plus the busy, message, row and dialog
                // holders, and runs on Main.
                inspectSnapshotDone(result, ui, busyName, busyLabel, pageMessage, rows, inspectState, inspectVisible)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any exception other than cancellation is passed to inspectSnapshotFailed on Main
            // with the busy and message holders.
            withContext(Dispatchers.Main) { inspectSnapshotFailed(e, busyName, busyLabel, pageMessage) }
        }
    }
}

// Starts a restore: checks the page lock, resets the page state and launches the restore coroutine,
// which verifies the snapshot, restores it into the current target and then refreshes the list.
private fun startRestore(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    busyLabel: MutableState<String?>,
    listLoading: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    progressState: MutableState<BackupProgressState>,
    confirmVisible: MutableState<Boolean>,
    pageMessage: MutableState<VaultMessage?>,
    restoreJob: MutableState<Job?>,
    fs: BackupFs,
    fallbackFs: Lazy<DirectoryBackupFs>,
    resumeState: MutableState<BackupResume?>,
    currentOnRestore: State<() -> BackupRestoreTarget>,
    currentOnRestoreApplied: State<() -> Unit>,
    listError: MutableState<String?>,
    rows: MutableState<List<BackupSnapshotUi>>,
    currentOnExport: State<() -> BackupSnapshot>,
    auditState: MutableState<SecretsAuditState>,
    snapshot: BackupSnapshotUi,
    policy: BackupRestorePolicy,
) {
    // Uses the MutableState overload of currentlyLocked: busy, a pending busyLabel, listLoading,
    // or a running restore whose progress has not finished.
    if (currentlyLocked(busy, busyLabel, listLoading, restoring, progressState)) return
    // Before launch the dialog is hidden and the message cleared. Progress starts in VERIFYING
    // with the entry count known from the row.
    confirmVisible.value = false
    pageMessage.value = null
    progressState.value = BackupProgressState(
        phase = BackupProgressPhase.VERIFYING,
        snapshotName = snapshot.name,
        policy = policy,
        totalEntries = snapshot.entryCount,
        message = "正在校验快照…",
    )
    restoring.value = true
    // Any earlier restore job is cancelled before the new job replaces it.
    restoreJob.value?.cancel()
    restoreJob.value = scope.launch {
        try {
            // Uses the given store if it can list; otherwise it uses the directory store.
            val fsRef = withContext(Dispatchers.IO) {
                if (fs.isAvailable()) fs else fallbackFs.value
            }
            val journal = loadJournal(fsRef)
            // 存在未完成的恢复时不再开始新的恢复
            if (journal != null && journal.unfinished) {
                // Publishes the journal, marks progress ERROR and posts the unfinished-restore
                // message, then ends without inspecting the snapshot.
                withContext(Dispatchers.Main) {
                    resumeState.value = journal
                    progressState.value = progressState.value.copy(phase = BackupProgressPhase.ERROR)
                    pageMessage.value = VaultMessage.unfinishedRestore(journal)
                }
                return@launch
            }
            // The snapshot is verified before anything is written. A result other than Inspected,
            // or a failed verification, ends in ERROR with a message built from that result.
            val inspected = withContext(Dispatchers.IO) { inspectSnapshotResult(fsRef, snapshot) }
            if (inspected !is BackupResult.Inspected || !inspected.verified) {
                withContext(Dispatchers.Main) {
                    progressState.value = progressState.value.copy(phase = BackupProgressPhase.ERROR)
                    pageMessage.value = VaultMessage.fromResult(inspected)
                }
                return@launch
            }
            // Throws if the job was cancelled during verification, so a cancel at this point stops
            // before the restore target is requested.
            ensureActive()
            // Switches to APPLYING and replaces the entry total from the row with the count from
            // this verification.
            withContext(Dispatchers.Main) {
                progressState.value = progressState.value.copy(
                    phase = BackupProgressPhase.APPLYING,
                    totalEntries = inspected.entryCount,
                )
            }
            // Gets the restore target from the newest callback, on IO.
            val target = withContext(Dispatchers.IO) { currentOnRestore.value() }
            // A second cancellation check just before the restore work begins.
            ensureActive()
            val result = withContext(Dispatchers.IO) {
                runRestore(fsRef, snapshot, target, policy)
            }
            // DONE only for a Restored result, ERROR otherwise. The applied callback runs on Main
            // only for Restored.
            withContext(Dispatchers.Main) {
                progressState.value = progressState.value.copy(
                    phase = if (result is BackupResult.Restored) BackupProgressPhase.DONE else BackupProgressPhase.ERROR,
                )
                pageMessage.value = VaultMessage.fromResult(result)
                if (result is BackupResult.Restored) {
                    currentOnRestoreApplied.value()
                }
            }
            try {
                // Refreshes without placeholders after the restore result has been published.
                refreshVault(
                    listLoading,
                    listError,
                    fs,
                    fallbackFs,
                    rows,
                    currentOnExport,
                    resumeState,
                    auditState,
                    false,
                )
            } catch (postRestore: CancellationException) {
                throw postRestore
            } catch (_: Exception) {
                // 列表刷新失败不回滚已完成的恢复。
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown, so a cancelled restore is not reported as a failure.
            throw cancellation
        } catch (exception: Exception) {
            // Any other exception marks progress ERROR and posts a message built from the
            // exception.
            withContext(Dispatchers.Main) {
                progressState.value = progressState.value.copy(phase = BackupProgressPhase.ERROR)
                pageMessage.value = VaultMessage.fromException(exception)
            }
        }
    }
}

// List item showing the overview card with the export and refresh actions.
@Composable
private fun LazyItemScope.VaultOverviewItem(
  isBusy: Boolean,
  scope: CoroutineScope,
  fs: BackupFs,
  lazy: Lazy<DirectoryBackupFs>,
  vaultState: State<() -> BackupSnapshot>,
  meta: BackupMeta,
  snapshots: MutableState<List<BackupSnapshotUi>>,
  isWorking: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  exportStatus: MutableState<String?>,
  exportError: MutableState<Boolean>,
  exportDialog: MutableState<BackupProgressState>,
  deleteDialog: MutableState<VaultMessage?>,
  restoreDialog: MutableState<SecretsAuditState>,
  pendingSnapshot: MutableState<String?>,
  busyMessage: MutableState<BackupResume?>,
) {
  // Both callbacks are remembered with their scope, store and callback holders as keys, so the
  // card receives stable lambdas. The state holders themselves are not keys.
  VaultOverviewCard(
    snapshots.value.size,
    isWorking.value,
    isRefreshing.value,
    !isBusy,
    remember(scope, fs, lazy, vaultState, meta) {
      {
        // Holders are passed by position, so each one lands in the startExport parameter at the
        // same position, whatever its name here.
        startExport(
          scope, isWorking, exportStatus, isRefreshing, exportError, exportDialog, deleteDialog,
          fs, lazy, meta, vaultState, restoreDialog, pendingSnapshot, snapshots, busyMessage,
        )
      }
    },
    remember(scope, fs, lazy, vaultState) {
      {
        // Each refresh tap launches refreshVaultEffect on the given scope, with the listing, row
        // and audit holders.
        scope.launch {
          refreshVaultEffect(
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
  lazy: Lazy<DirectoryBackupFs>,
  vaultState: State<() -> BackupSnapshot>,
  meta: BackupMeta,
  isBusy: Boolean,
  isWorking: MutableState<Boolean>,
  exportStatus: MutableState<String?>,
  isRefreshing: MutableState<Boolean>,
  exportError: MutableState<Boolean>,
  exportDialog: MutableState<BackupProgressState>,
  deleteDialog: MutableState<VaultMessage?>,
  restoreDialog: MutableState<SecretsAuditState>,
  pendingSnapshot: MutableState<String?>,
  snapshots: MutableState<List<BackupSnapshotUi>>,
  busyMessage: MutableState<BackupResume?>,
) {
  // Remembers the same export lambda shape as the overview item and disables the button while
  // busy.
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
  lazy: Lazy<DirectoryBackupFs>,
  operationName: MutableState<String?>,
  operationStatus: MutableState<String?>,
  activeOperation: MutableState<Boolean>,
  detailState: MutableState<Boolean>,
  detailError: MutableState<Boolean>,
  detailVisible: MutableState<BackupProgressState>,
  inspectReport: MutableState<VaultMessage?>,
  inspectError: MutableState<InspectDialogState?>,
  inspectVisible: MutableState<Boolean>,
  restoreTarget: MutableState<BackupSnapshotUi?>,
  restorePreview: MutableState<BackupRestorePolicy>,
  restoreVisible: MutableState<Boolean>,
  pendingDelete: MutableState<BackupSnapshotUi?>,
  showDeleteDialog: MutableState<Boolean>,
) {
  // Rows come from the holder's current list. A divider follows every row except the last.
  snapshots.value.forEachIndexed { index, snapshot ->
    BackupSnapshotRow(
      snapshot,
      index == 0,
      !isBusy,
      // Only the snapshot currently being processed shows a status label.
      if (operationName.value == snapshot.name) operationStatus.value else null,
      remember(scope, fs, lazy, snapshot) {
        {
          // Positional pass-through to inspectSnapshot. The lambda is remembered per scope, store
          // and snapshot.
          inspectSnapshot(
            scope, activeOperation, operationName, detailState, detailError, detailVisible, operationStatus,
            fs, lazy, inspectReport, snapshots, inspectError, inspectVisible, snapshot,
          )
        }
      },
      remember(snapshot) {
        {
          // Opens the restore dialog through openRestore, which checks the lock before setting the
          // target.
          openRestore(
            activeOperation, operationName, detailState, detailError, detailVisible,
            restoreTarget, restorePreview, restoreVisible, snapshot,
          )
        }
      },
      remember(snapshot) {
        {
          // Only opens the confirmation; deletion itself happens later in confirmDelete.
          pendingDelete.value = snapshot
          showDeleteDialog.value = true
        }
      },
    )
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
  workState: MutableState<Boolean>,
  workName: MutableState<String?>,
  workStatus: MutableState<Boolean>,
  workError: MutableState<Boolean>,
  workDialog: MutableState<BackupProgressState>,
  workResult: MutableState<String?>,
  fs: BackupFs,
  lazy: Lazy<DirectoryBackupFs>,
  listState: MutableState<List<BackupSnapshotUi>>,
  listError: MutableState<VaultMessage?>,
  listRefreshing: MutableState<String?>,
  vaultState: State<() -> BackupSnapshot>,
  messageState: MutableState<BackupResume?>,
  messageVisible: MutableState<SecretsAuditState>,
) {
  // The dialog is hidden first. deleteSnapshot then checks the lock and may return without
  // deleting anything or posting a message.
  showDeleteDialog.value = false
  deleteSnapshot(
    scope, workState, workName, workStatus, workError, workDialog, workResult, fs, lazy,
    listState, listError, listRefreshing, vaultState, messageState, messageVisible, snapshot,
  )
}
