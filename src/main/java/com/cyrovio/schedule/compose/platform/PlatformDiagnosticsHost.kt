package com.cyrovio.schedule.compose.platform

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.cyrovio.schedule.core.data.platform.EnvironmentProbe
import com.cyrovio.schedule.core.data.platform.PlatformDiagnosticReport
import com.cyrovio.schedule.core.data.platform.PlatformDiagnostics
import com.cyrovio.schedule.core.reminder.ReminderScheduler
import com.cyrovio.schedule.core.storage.AppPreferences
import java.util.Locale
import java.util.TimeZone

/** 用户在「平台能力」里关掉的能力键，逗号分隔。 */
private const val KEY_DISABLED = "campus_platform_disabled"

/** 本机环境。 */
fun probeEnvironment(context: Context): EnvironmentProbe {
    val config = context.resources.configuration
    return EnvironmentProbe(
        sdkInt = Build.VERSION.SDK_INT,
        release = Build.VERSION.RELEASE.orEmpty(),
        manufacturer = Build.MANUFACTURER.orEmpty(),
        brand = Build.BRAND.orEmpty(),
        model = Build.MODEL.orEmpty(),
        device = Build.DEVICE.orEmpty(),
        locale = Locale.getDefault().toLanguageTag(),
        timeZoneId = TimeZone.getDefault().id,
        isDarkMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
        isLowRamDevice = context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true,
        isBatterySaver = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true,
        widthDp = config.screenWidthDp,
        heightDp = config.screenHeightDp,
        // Reading the active network needs ACCESS_NETWORK_STATE; without it this reads as offline.
        hasNetwork = runCatching { context.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null }.getOrDefault(false),
        appVersion = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty(),
    )
}

/** 已授予的权限键（[com.cyrovio.schedule.core.data.platform.PermissionRequirement.key]）。 */
fun grantedPermissionKeys(context: Context): Set<String> = buildSet {
    fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    if (ReminderScheduler.canPostNotifications(context)) add("post_notifications")
    val alarm = context.getSystemService(AlarmManager::class.java)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarm?.canScheduleExactAlarms() == true) add("schedule_exact_alarm")
    if (granted(Manifest.permission.READ_CALENDAR)) add("read_calendar")
    if (granted(Manifest.permission.WRITE_CALENDAR)) add("write_calendar")
    if (granted(Manifest.permission.SET_WALLPAPER)) add("set_wallpaper")
    if (Settings.canDrawOverlays(context)) add("system_alert_window")
}

fun platformReport(context: Context): PlatformDiagnosticReport {
    val disabled = AppPreferences(context).getString(KEY_DISABLED).orEmpty().split(',').filter { it.isNotBlank() }.toSet()
    return PlatformDiagnostics.assemble(probeEnvironment(context), grantedPermissionKeys(context), disabled)
}

/**
 * 平台诊断三页的宿主：[start] 为 "diagnostics" 或 "capabilities"；能力页可进入权限矩阵，
 * 矩阵里的「申请」按权限弹系统授权或打开对应设置页。
 */
@Composable
fun PlatformDiagnosticsHost(start: String, onBack: () -> Unit) {
    val context = LocalContext.current
    var page by remember { mutableStateOf(start) }
    var revision by remember { mutableIntStateOf(0) }
    val report = remember(revision) { platformReport(context) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { revision++ }
    val back = { if (page == "matrix") page = "capabilities" else onBack() }
    BackHandler(onBack = back)
    when (page) {
        "diagnostics" -> DiagnosticsScreen(
            report = report,
            onBack = back,
            onRetry = { revision++ },
            onCopySummary = { text ->
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("诊断", text))
            },
        )
        "matrix" -> PermissionMatrixScreen(
            report = report,
            matrix = PlatformDiagnostics.permissionMatrix(report.permissions, report.capabilities),
            onBack = back,
            onRetry = { revision++ },
            onRequestPermission = { key ->
                when {
                    key == "post_notifications" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    key == "schedule_exact_alarm" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                        runCatching { context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    else -> runCatching {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            },
        )
        else -> PlatformCapabilitiesScreen(
            report = report,
            onToggleCapability = { capability, on ->
                val prefs = AppPreferences(context)
                val current = prefs.getString(KEY_DISABLED).orEmpty().split(',').filter { it.isNotBlank() }.toSet()
                prefs.putString(KEY_DISABLED, (if (on) current - capability.key else current + capability.key).joinToString(","))
                revision++
            },
            onBack = back,
            onRetry = { revision++ },
            onOpenPermissionMatrix = { page = "matrix" },
        )
    }
}
