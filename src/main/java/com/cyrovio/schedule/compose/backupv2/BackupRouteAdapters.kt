/*
 * Connects the backup vault screen to the app view model. It picks a vault folder under app
 * storage and builds the file system, metadata and provider lambdas that BackupVaultScreen calls.
 * An export takes the current prefs whose keys appear in the backup export's "prefs" section and
 * stores each value as a type-tagged string. decodePrefValue turns those tags back into values.
 * After a restore, data and background are bumped and refreshMonetAfterWallpaperChange is launched
 * in the composition's scope.
 */
package com.cyrovio.schedule.compose.backupv2

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.core.data.backup.BackupFs
import com.cyrovio.schedule.core.data.backup.BackupMeta
import com.cyrovio.schedule.core.data.backup.BackupRestoreTarget
import com.cyrovio.schedule.core.data.backup.BackupSnapshot
import com.cyrovio.schedule.core.data.importing.ImportJson
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun BackupVaultRoute(
    vm: AppViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val vaultDirectory = remember(context) {
        // If getExternalFilesDir throws or returns null, the vault falls back to the internal
        // filesDir.
        val base = runCatching { context.getExternalFilesDir(null) }.getOrNull()
            ?: context.filesDir
        File(base, "backup-vault")
    }

    val fs: BackupFs? = remember(vaultDirectory) {
        // If the constructor throws, fs is null and the screen gets no file system.
        runCatching { AndroidBackupFs(vaultDirectory) }.getOrNull()
    }

    // The snapshot is built only when the lambda is invoked, so it reflects prefs at export time.
    val snapshotProvider: () -> BackupSnapshot = remember(vm) { { snapshotOf(vm) } }
    val restoreTargetProvider: () -> BackupRestoreTarget = remember(vm) { { restoreTargetOf(vm) } }

    val onRestoreOrBump: () -> Unit = remember(vm, scope) {
        {
            vm.bumpData()
            vm.bumpBackground()
            scope.launch { vm.refreshMonetAfterWallpaperChange() }
            Unit
        }
    }

    // Blank device values are replaced with defaults, so the metadata never carries empty fields.
    val appVersion = vm.core.deviceInfo.appVersionName.ifBlank { "1.0" }
    val deviceLabel = vm.core.deviceInfo.model.ifBlank { "本机" }
    val meta = remember(appVersion, deviceLabel) {
        BackupMeta(
            appId = "schedule-backup",
            appVersion = appVersion,
            deviceLabel = deviceLabel,
        )
    }

    BackupVaultScreen(
        dirPath = vaultDirectory.absolutePath,
        onBack = onBack,
        onExport = snapshotProvider,
        onRestore = restoreTargetProvider,
        fs = fs,
        meta = meta,
        onRestoreApplied = onRestoreOrBump,
    )
}

private fun snapshotOf(vm: AppViewModel): BackupSnapshot {
    val values = backupScopedValues(vm)
    return BackupSnapshot(preferences = encodeAll(values))
}

private fun restoreTargetOf(vm: AppViewModel): BackupRestoreTarget =
    PrefsRestoreTarget(vm.core.prefs, vm)

// Keeps only the current prefs whose keys appear in the backup export's "prefs" section.
internal fun backupScopedValues(vm: AppViewModel): Map<String, Any> {
    val prefs = vm.core.prefs
    val exportedPrefs = runCatching {
        // A parse failure, a missing "prefs" key or a non-map value gives an empty map.
        ImportJson.parseObject(vm.core.backup.exportJson())["prefs"] as? Map<*, *>
    }.getOrNull()
        ?: return emptyMap()
    val universe = prefs.exportAll()
    val selected = LinkedHashMap<String, Any>()
    for (k in exportedPrefs.keys) {
        val key = k?.toString() ?: continue
        // Exported keys that are missing from the current prefs are dropped, and the map keeps the
        // export's key order.
        val value = universe[key] ?: continue
        selected[key] = value
    }
    return selected
}

/**
 * A Double gets the same "f" tag as a Float, so 2.5 becomes "f:2.5" and decodes as a Float.
 */
private fun encodePrefValue(value: Any?): String = when (value) {
    is Boolean -> "b:$value"
    is Int -> "i:$value"
    is Long -> "l:$value"
    is Float -> "f:$value"
    is Double -> "f:$value"
    is String -> "s:$value"
    else -> "s:$value"
}

// Unknown tags and unparsable values yield the original text unchanged.
internal fun decodePrefValue(encoded: String): Any {
    val idx = encoded.indexOf(':')
    // A missing colon or a leading colon, as in "abc" or ":x", returns the text as is.
    if (idx <= 0) return encoded
    val tag = encoded.substring(0, idx)
    val rhs = encoded.substring(idx + 1)
    return when (tag) {
        "s" -> rhs
        "b" -> rhs == "true"
        "i" -> rhs.toIntOrNull() ?: encoded
        "l" -> rhs.toLongOrNull() ?: encoded
        "f" -> rhs.toFloatOrNull() ?: encoded
        else -> encoded
    }
}

internal fun encodeAll(values: Map<String, Any>): Map<String, String> =
    values.entries.associate { (k, v) -> k to encodePrefValue(v) }
