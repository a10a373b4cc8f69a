package com.cyrovio.schedule.compose.sync

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.core.data.sync.CloudSyncController
import com.cyrovio.schedule.core.data.sync.CloudSyncPhase
import com.cyrovio.schedule.core.data.sync.FieldChoice
import com.cyrovio.schedule.core.data.sync.MergeResolver
import com.cyrovio.schedule.core.data.sync.MergeResult
import com.cyrovio.schedule.core.data.sync.MergeStrategy
import com.cyrovio.schedule.core.data.sync.RollbackPoint
import com.cyrovio.schedule.core.data.sync.SchemaMigrator
import com.cyrovio.schedule.core.data.sync.SchemaTables
import com.cyrovio.schedule.core.data.sync.SyncDirection
import com.cyrovio.schedule.core.data.sync.SyncEntityKind
import com.cyrovio.schedule.core.data.sync.SyncErrorClassifier
import com.cyrovio.schedule.core.data.sync.SyncErrorKind
import com.cyrovio.schedule.core.data.sync.SyncHistoryFilter
import com.cyrovio.schedule.core.data.sync.SyncHistoryLog
import com.cyrovio.schedule.core.data.sync.SyncRecord
import com.cyrovio.schedule.core.data.sync.SyncRunStatus
import com.cyrovio.schedule.core.data.sync.TransferCodec
import com.cyrovio.schedule.core.data.sync.TransferPackage
import com.cyrovio.schedule.core.data.sync.TransferPackageFactory
import com.cyrovio.schedule.core.data.sync.TransferScope
import com.cyrovio.schedule.core.model.Course
import java.util.UUID
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private enum class SyncPage { Center, Conflicts, Devices, Transfer, Migration, History }

/**
 * 同步中心及其子页（冲突、设备、传输、迁移、历史），跑在 core/data/sync 上：本机课程即 [SyncRecord]；
 * 「立即同步」经 WebDAV（云备份里配置的那台）推上本机记录、拉回云端记录并合并；传输码在设备间搬数据；
 * 合并出冲突时逐字段裁决；每次运行记进同步历史。
 */
@Composable
fun SyncRoute(vm: AppViewModel, onBack: () -> Unit) {
    val s = remember(vm) { sessionOf(vm) }
    var page by remember { mutableStateOf(SyncPage.Center) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    BackHandler(page != SyncPage.Center) { page = SyncPage.Center }
    val toCenter = { page = SyncPage.Center }
    when (page) {
        SyncPage.Center -> SyncCenterScreen(
            state = s.center,
            onSyncNow = { scope.launch { s.syncNow() } },
            onOpenConflicts = { page = SyncPage.Conflicts },
            onOpenDevices = { page = SyncPage.Devices },
            onOpenTransfer = { page = SyncPage.Transfer },
            onOpenMigration = { page = SyncPage.Migration },
            onOpenHistory = { page = SyncPage.History },
            onAutoSyncChange = { s.center = s.center.copy(autoSync = it); vm.core.prefs.putBoolean(KEY_AUTO_SYNC, it) },
            onWifiOnlyChange = { s.center = s.center.copy(wifiOnly = it); vm.core.prefs.putBoolean(KEY_WIFI_ONLY, it) },
            onRetry = { scope.launch { s.syncNow() } },
            onBack = onBack,
        )
        SyncPage.Conflicts -> SyncConflictScreen(
            state = s.conflicts,
            onStrategyChange = { s.remerge(it) },
            onFieldChoice = { id, field, choice -> s.choose(id, field, choice) },
            onUseRecommended = { s.useRecommended() },
            onResolve = { if (s.resolve()) page = SyncPage.Center },
            onRetry = { s.remerge(s.conflicts.strategy) },
            onBack = toCenter,
        )
        SyncPage.Devices -> DeviceListScreen(
            state = s.devices,
            onSyncWith = { scope.launch { s.syncNow() } },
            onTransferTo = { id -> s.transfer = s.transfer.copy(targetDeviceId = id, targetDeviceName = s.deviceName(id)); page = SyncPage.Transfer },
            onTrustChange = { id, trust -> s.peers[id]?.let { s.peers[id] = it.copy(trust = trust); s.saveTrust(id, trust) }; s.refreshDevices() },
            onRemove = { id -> s.peers.remove(id); s.saveTrust(id, null); s.refreshDevices() },
            onRefresh = { s.refreshDevices() },
            onRetry = { s.refreshDevices() },
            onBack = toCenter,
        )
        SyncPage.Transfer -> TransferScreen(
            state = s.transfer,
            onScopeChange = { s.transfer = s.transfer.copy(scope = it) },
            onTargetChange = { s.transfer = s.transfer.copy(targetDeviceId = it, targetDeviceName = s.deviceName(it)) },
            onGenerate = { s.generate() },
            onCopyCode = { clipboard.setText(AnnotatedString(s.transfer.code)) },
            onShareCode = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s.transfer.code)
                context.startActivity(Intent.createChooser(send, "分享传输码"))
            },
            onImportTextChange = { s.transfer = s.transfer.copy(importText = it, importError = null) },
            onImport = { if (s.importCode()) page = SyncPage.Conflicts },
            onRetry = { s.transfer = s.transfer.copy(error = null) },
            onBack = toCenter,
        )
        SyncPage.Migration -> MigrationScreen(
            state = s.migration,
            onVersionChange = { from, to -> s.migration = s.migration.copy(fromVersion = from, toVersion = to, plan = null, report = null) },
            onPlan = { s.plan() },
            onApply = { s.migrate() },
            onRollback = { s.rollback() },
            onDestructiveAck = { s.migration = s.migration.copy(destructiveAcknowledged = it) },
            onRetry = { s.migration = s.migration.copy(error = null) },
            onBack = toCenter,
        )
        SyncPage.History -> SyncHistoryScreen(
            state = s.history,
            onScopeChange = { s.showHistory(it) },
            onRetry = { id -> scope.launch { s.retry(id) } },
            onRefresh = { s.showHistory(s.history.scope) },
            onClear = { s.log.clear(); s.showHistory(s.history.scope) },
            onRetryLoad = { s.showHistory(s.history.scope) },
            onBack = toCenter,
        )
    }
}

private const val KEY_AUTO_SYNC = "sync_auto"
private const val KEY_WIFI_ONLY = "sync_wifi_only"
private const val KEY_DEVICE_TRUST = "sync_device_trust"

private val sessions = java.util.WeakHashMap<AppViewModel, SyncSession>()

private fun sessionOf(vm: AppViewModel): SyncSession = synchronized(sessions) {
    sessions.getOrPut(vm) {
        // The session holds vm, so the weak key alone would never let the entry go.
        vm.addCloseable { synchronized(sessions) { sessions.remove(vm) } }
        SyncSession(vm)
    }
}

/** 「自动同步」开着时，打开 App（AppViewModel.start）就跑一次「立即同步」；「仅在 Wi-Fi 下同步」开着时只在 Wi-Fi 上跑。 */
suspend fun syncOnOpen(vm: AppViewModel) {
    if (!vm.core.prefs.getBoolean(KEY_AUTO_SYNC, false)) return
    val cm = vm.getApplication<android.app.Application>().getSystemService(ConnectivityManager::class.java)
    val wifi = cm?.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    if (vm.core.prefs.getBoolean(KEY_WIFI_ONLY, true) && !wifi) return
    sessionOf(vm).syncNow()
}

/** The sync pages' state and what their buttons do, on core/data/sync over the app's courses. */
private class SyncSession(private val vm: AppViewModel) {
    private val store get() = vm.core.courseStore
    private val deviceId = vm.core.deviceInfo.deviceId
    private val thisDevice = vm.core.deviceInfo.model.ifBlank { "本机" }
    private val resolver = MergeResolver()
    private val migrator = SchemaMigrator.default()
    private val controller = CloudSyncController()
    val log = SyncHistoryLog()
    private var merge: MergeResult? = null
    private var choices = mutableMapOf<String, MutableMap<String, FieldChoice>>()
    private var mergePeer = ""
    private var mergeRun = ""
    private var rollbackPoint: RollbackPoint? = null
    /** Other devices met through WebDAV or a transfer code; a removed one comes back when it is met again. */
    val peers = LinkedHashMap<String, SyncDeviceUi>()
    /** The trust given to other devices (device id → [SyncDeviceTrust] name), kept in prefs so it holds when the app opens again. */
    private val savedTrust = JSONObject(vm.core.prefs.getString(KEY_DEVICE_TRUST, "{}"))

    fun saveTrust(id: String, trust: SyncDeviceTrust?) {
        if (trust == null) savedTrust.remove(id) else savedTrust.put(id, trust.name)
        vm.core.prefs.putString(KEY_DEVICE_TRUST, savedTrust.toString())
    }

    var center by mutableStateOf(SyncCenterUiState(deviceName = thisDevice, schemaVersion = migrator.currentVersion, appVersion = vm.core.deviceInfo.appVersionName,
        autoSync = vm.core.prefs.getBoolean(KEY_AUTO_SYNC, false), wifiOnly = vm.core.prefs.getBoolean(KEY_WIFI_ONLY, true)))
    var conflicts by mutableStateOf(SyncConflictUiState())
    var devices by mutableStateOf(SyncDeviceListUiState())
    var transfer by mutableStateOf(TransferUiState())
    var migration by mutableStateOf(MigrationUiState(
        currentVersion = migrator.currentVersion, fromVersion = migrator.oldestVersion, toVersion = migrator.currentVersion,
        chain = migrator.chain().map { MigrationStepUi(it.from, it.to, it.summary, it.destructive) },
    ))
    var history by mutableStateOf(SyncHistoryUiState())

    init { refreshDevices(); showHistory(SyncHistoryScope.All) }

    fun deviceName(id: String) = peers[id]?.name ?: id

    private fun records(): List<SyncRecord> = store.courses().map { c ->
        SyncRecord(c.id, SyncEntityKind.Course, mapOf(
            "name" to c.name, "teacher" to c.teacher, "position" to c.position, "day" to "${c.day}",
            "startSection" to "${c.startSection}", "endSection" to "${c.endSection}", "colorIndex" to "${c.colorIndex}",
            "remark" to c.remark.orEmpty(), "weeks" to c.weeks.joinToString(","), "term" to c.term.orEmpty(),
        ), originDeviceId = deviceId)
    }

    private fun courseOf(r: SyncRecord) = Course(
        r.id, r.fieldOrEmpty("name"), r.fieldOrEmpty("teacher"), r.fieldOrEmpty("position"),
        r.fieldOrEmpty("day").toIntOrNull() ?: 1, r.fieldOrEmpty("startSection").toIntOrNull() ?: 1,
        r.fieldOrEmpty("endSection").toIntOrNull() ?: 1, r.fieldOrEmpty("colorIndex").toIntOrNull() ?: 0,
        r.field("remark")?.ifBlank { null }, r.fieldOrEmpty("weeks").split(',').mapNotNull { it.trim().toIntOrNull() },
        r.field("term")?.ifBlank { null },
    )

    /** Writes the merged records: courses replace the local list, other kinds are not held by this app's stores. */
    private fun apply(merged: List<SyncRecord>) {
        store.saveCourses(merged.filter { it.kind == SyncEntityKind.Course && !it.deleted }.map(::courseOf))
        vm.bumpData()
    }

    private fun runId() = UUID.randomUUID().toString()

    private fun finishRun(id: String, status: SyncRunStatus, records: Int, bytes: Long, message: String = "") {
        log.update(id, SyncRunStatus.Running, System.currentTimeMillis())
        log.update(id, status, System.currentTimeMillis(), message = message, recordsTransferred = records, bytes = bytes,
            errorClass = if (status == SyncRunStatus.Failed) SyncErrorClassifier.classify(SyncErrorKind.Unknown, message = message) else null)
        showHistory(history.scope)
    }

    /** Merges [remote] into the local records; without conflicts the result is written at once. */
    private fun mergeIn(remote: List<SyncRecord>, peer: String, run: String, strategy: MergeStrategy): Boolean {
        val result = resolver.merge(records(), remote, strategy, localDeviceId = deviceId)
        merge = result; mergePeer = peer; mergeRun = run
        choices = mutableMapOf()
        showConflicts(strategy)
        if (result.clean) {
            // Nothing came in: the local courses stay as stored.
            if (remote.isNotEmpty()) apply(result.merged)
            finishRun(run, SyncRunStatus.Succeeded, remote.size, 0L)
            merge = null
        }
        return !result.clean
    }

    private fun showConflicts(strategy: MergeStrategy) {
        val result = merge
        val cards = result?.outcomes.orEmpty().filter { it.pending }.map { o ->
            SyncConflictCardUi(o.recordId, (o.local ?: o.remote)?.fieldOrEmpty("name").orEmpty().ifBlank { o.recordId }, o.kind,
                o.conflicts.map { f ->
                    SyncConflictFieldUi(f.field, f.field, f.localValue, f.remoteValue,
                        choices[f.recordId]?.get(f.field) ?: f.recommended, f.recommended, f.reason)
                })
        }
        conflicts = SyncConflictUiState(conflicts = cards, strategy = strategy)
        center = center.copy(conflictCount = result?.unresolvedCount ?: 0)
    }

    fun remerge(strategy: MergeStrategy) {
        val remote = merge?.outcomes?.mapNotNull { it.remote } ?: return
        mergeIn(remote, mergePeer, mergeRun, strategy)
    }

    fun choose(id: String, field: String, choice: FieldChoice) {
        choices.getOrPut(id) { mutableMapOf() }[field] = choice
        showConflicts(conflicts.strategy)
    }

    fun useRecommended() { choices = mutableMapOf(); showConflicts(conflicts.strategy) }

    /** Applies the picks (recommended where none); true once nothing is left to decide. */
    fun resolve(): Boolean {
        val result = merge ?: return true
        val picks = result.conflicts.groupBy { it.recordId }.mapValues { (id, fs) ->
            fs.associate { it.field to (choices[id]?.get(it.field) ?: it.recommended) }
        }
        val done = resolver.applyChoices(result, picks, deviceId)
        if (!done.clean) { merge = done; showConflicts(conflicts.strategy); return false }
        apply(done.merged)
        finishRun(mergeRun, SyncRunStatus.Succeeded, done.merged.size, 0L, "已合并（$mergePeer）")
        merge = null
        showConflicts(conflicts.strategy)
        return true
    }

    /** Pushes this device's records to WebDAV (sync/records-<device>.txp) and merges every other device's file back. */
    suspend fun syncNow() {
        val run = runId()
        log.start(run, SyncDirection.Bidirectional, "WebDAV", deviceId, System.currentTimeMillis())
        center = center.copy(syncing = true, error = null, phase = controller.beginPhase(CloudSyncPhase.Uploading).phase)
        val outcome = runCatching {
            withContext(Dispatchers.IO) {
                val backup = vm.core.backup
                if (backup.webDavAddress.isBlank()) error("先在「云备份」里填好 WebDAV 地址、用户和密码")
                val client = backup.createClient(vm.core.apiClient)
                client.ensureDirectory()
                val mine = TransferPackageFactory.create(records(), TransferScope.Full, deviceId, thisDevice, migrator.currentVersion,
                    System.currentTimeMillis(), run, ttlMillis = 0L)
                val text = TransferCodec.encodePackage(mine)
                client.put("sync-$deviceId.txp", text)
                val others = client.list().map { it.name }.filter { it.startsWith("sync-") && it.endsWith(".txp") && it != "sync-$deviceId.txp" }
                text.length.toLong() to others.mapNotNull { TransferCodec.parsePackage(client.get(it)).pkg }
            }
        }
        outcome.onSuccess { (bytes, all) ->
            all.forEach { peer(it) }
            // A device the user chose to ignore (忽略 → 已屏蔽) is listed but its records are not merged.
            val remote = all.filter { peers[it.sourceDeviceId]?.trust != SyncDeviceTrust.Blocked }
            val pending = mergeIn(remote.flatMap { it.records }, "WebDAV", run, MergeStrategy.Manual)
            val state = controller.finish(System.currentTimeMillis(), bytes)
            center = center.copy(syncing = false, phase = state.phase, lastSyncedAt = System.currentTimeMillis(), progress = 1f,
                error = if (pending) "有 ${center.conflictCount} 处冲突待处理" else null)
        }.onFailure { e ->
            val message = e.message ?: e.javaClass.simpleName
            val state = controller.fail(System.currentTimeMillis(), SyncErrorClassifier.classify(SyncErrorKind.Unknown, message = message), message)
            finishRun(run, SyncRunStatus.Failed, 0, 0L, message)
            center = center.copy(syncing = false, phase = state.phase, error = "同步失败：$message")
        }
    }

    private fun peer(pkg: TransferPackage) {
        peers[pkg.sourceDeviceId] = SyncDeviceUi(pkg.sourceDeviceId, pkg.sourceDeviceName.ifBlank { pkg.sourceDeviceId },
            lastSeenAt = pkg.createdAt, lastSyncedAt = System.currentTimeMillis(),
            trust = peers[pkg.sourceDeviceId]?.trust ?: SyncDeviceTrust.entries.firstOrNull { it.name == savedTrust.optString(pkg.sourceDeviceId) } ?: SyncDeviceTrust.Pending)
        refreshDevices()
    }

    fun refreshDevices() {
        val me = SyncDeviceUi(deviceId, thisDevice, vm.core.deviceInfo.model, System.currentTimeMillis(), center.lastSyncedAt, isCurrent = true)
        devices = devices.copy(devices = listOf(me) + peers.values.filter { it.deviceId != deviceId })
        center = center.copy(knownDeviceCount = devices.devices.size)
    }

    fun generate() {
        val now = System.currentTimeMillis()
        val pkg = TransferPackageFactory.create(records(), transfer.scope, deviceId, thisDevice, migrator.currentVersion, now, runId(),
            targetDeviceHint = transfer.targetDeviceId)
        val run = runId()
        log.start(run, SyncDirection.Export, transfer.targetDeviceName.ifBlank { "传输码" }, deviceId, now)
        val code = TransferCodec.toTransferCode(pkg)
        finishRun(run, SyncRunStatus.Succeeded, pkg.records.size, code.length.toLong())
        transfer = transfer.copy(code = code, packageId = pkg.id, rowCount = pkg.records.size, expiresAt = pkg.expiresAt,
            remainingLabel = pkg.remainingLabel(now), checksum = pkg.checksum)
    }

    /** Reads a transfer code; true when its records meet local changes that need deciding. */
    fun importCode(): Boolean {
        val now = System.currentTimeMillis()
        val parsed = TransferCodec.fromTransferCode(transfer.importText)
        val pkg = parsed.pkg
        val problems = if (pkg == null) parsed.errors else TransferPackageFactory.validate(pkg, now, deviceId, migrator.currentVersion).errors
        val run = runId()
        log.start(run, SyncDirection.Import, pkg?.sourceDeviceName ?: "传输码", deviceId, now)
        if (pkg == null || problems.isNotEmpty()) {
            val message = problems.filter { it.isNotBlank() }.joinToString("；").ifBlank { "传输码无法识别" }
            finishRun(run, SyncRunStatus.Failed, 0, 0L, message)
            transfer = transfer.copy(importError = message, importMessage = "")
            return false
        }
        peer(pkg)
        val pending = mergeIn(pkg.records, pkg.sourceDeviceName, run, MergeStrategy.Manual)
        transfer = transfer.copy(importError = null, importedCount = pkg.records.size,
            importMessage = if (pending) "已读入 ${pkg.records.size} 条，有 ${center.conflictCount} 处冲突待处理" else "已导入 ${pkg.records.size} 条")
        return pending
    }

    private fun tables() = SchemaTables.of(mapOf("courses" to records().map { it.fields }))

    fun plan() {
        val p = migrator.plan(migration.fromVersion, migration.toVersion, migration.destructiveAcknowledged)
        migration = migration.copy(plan = MigrationPlanUi(p.fromVersion, p.toVersion,
            p.steps.map { MigrationStepUi(it.from, it.to, it.summary, it.destructive) }, p.needsDestructiveApproval, p.reason), report = null)
    }

    /** Runs the planned steps over this device's course table (a trial: the stored courses stay). */
    fun migrate() {
        if (migration.plan == null) plan()
        val result = migrator.migrate(migration.fromVersion, migration.toVersion, tables(), migration.destructiveAcknowledged, now = System.currentTimeMillis())
        rollbackPoint = result.report.rollbackPoint ?: rollbackPoint
        val r = result.report
        migration = migration.copy(hasRollbackPoint = rollbackPoint != null, report = MigrationReportUi(
            r.summaryLine(), migration.plan?.steps.orEmpty().map { it.copy(applied = result.applied) },
            r.warnings, r.errors, rollbackPoint != null, result.tables.rowCount(),
        ))
    }

    fun rollback() {
        val point = rollbackPoint ?: return
        val restored = migrator.restore(point)
        rollbackPoint = null
        migration = migration.copy(hasRollbackPoint = false, report = MigrationReportUi("已回退到迁移前（${restored.rowCount()} 行）", emptyList(), touchedRows = restored.rowCount()))
    }

    fun showHistory(scope: SyncHistoryScope) {
        val filter = when (scope) {
            SyncHistoryScope.All -> SyncHistoryFilter()
            SyncHistoryScope.Failed -> SyncHistoryFilter(statuses = setOf(SyncRunStatus.Failed))
            SyncHistoryScope.Retryable -> SyncHistoryFilter(onlyRetryable = true)
            SyncHistoryScope.Upload -> SyncHistoryFilter(directions = setOf(SyncDirection.Upload, SyncDirection.Export, SyncDirection.Bidirectional))
            SyncHistoryScope.Download -> SyncHistoryFilter(directions = setOf(SyncDirection.Download, SyncDirection.Import, SyncDirection.Bidirectional))
        }
        val stats = log.stats()
        center = center.copy(historyCount = log.size)
        history = SyncHistoryUiState(
            rows = log.filter(filter).map { e ->
                SyncHistoryRowUi(e.id, "${e.direction.label} · ${e.peerLabel}", e.message.ifBlank { e.summaryLine() }, e.direction, e.status,
                    e.status.label, e.errorClass?.label, formatSyncTime(e.startedAt), e.recordsTransferred, e.bytes,
                    e.status == SyncRunStatus.Failed && e.direction == SyncDirection.Bidirectional)
            },
            scope = scope, totalCount = stats.total, successCount = stats.succeeded, failedCount = stats.failed,
            runningCount = stats.running, totalBytes = stats.totalBytes,
        )
    }

    /** A failed sync is run again. */
    suspend fun retry(id: String) {
        if (log.get(id)?.direction == SyncDirection.Bidirectional) syncNow()
    }
}
