/*
 * Shows and clears the app's cache directory on a debug screen, and builds a plain-text debug
 * report. CacheContent shows a size string held in caller-owned state. Its button runs clearCache,
 * then recomputes that string through cacheSizeText, which sums file lengths under cacheDir and
 * formats them with formatBytes. buildDebugLog reads device info, backend addresses, heartbeat,
 * login state and up to 20 sign logs from the view model.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.deleteRecursively
import kotlin.io.walkBottomUp

// Card content of the debug screen's cache section: current size, hint text and the clear button.
@Composable
internal fun ColumnScope.CacheContent(
    context: Context,
    size: MutableState<String>,
    status: MutableState<String>,
) {
    AhutText("当前缓存大小：" + size.value, color = palTextPrimary, sizeSp = 13, weight = FontWeight.Medium)
    Spacer(Modifier.height(4.dp))
    AhutText("清除的是图片 / 临时文件缓存，不会删除课表、设置等本地数据。", color = palTextHelper, sizeSp = 11)
    Spacer(Modifier.height(10.dp))
    // Keyed only on context, so the lambda keeps the size and status states from the first
    // composition even if the caller later passes other instances.
    val doClear = remember(context) {
        {
            clearCache(context)
            // Re-measured after deletion, so the label shows whatever files could not be removed.
            size.value = cacheSizeText(context)
            status.value = "已清除缓存"
        }
    }
    AhutButton(text = "清除缓存", onClick = doClear)
}

/**
 * Any exception during the walk or length reads yields "0 B" instead of propagating.
 */
internal fun cacheSizeText(context: Context): String = try {
    formatBytes(context.cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() })
} catch (_: Throwable) {
    "0 B"
}

private fun clearCache(context: Context) {
    try {
        // Deletes only the children of cacheDir, not the directory itself; a null listing deletes
        // nothing, and errors are swallowed.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    } catch (_: Throwable) {
    }
}

/**
 * Uses binary units, for example 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
 */
private fun formatBytes(bytes: Long): String = when {
    bytes <= 0L -> "0 B"
    bytes < 1024L -> "$bytes B"
    bytes < 1024L * 1024L -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
}

internal fun buildDebugLog(vm: AppViewModel): String {
    val di = vm.core.deviceInfo
    val hb = vm.heartbeat
    // Keeps the first twenty entries in whatever order signLogs returns them.
    val logs = vm.repo.signLogs().take(20)
    return buildString {
        appendLine("=== 校园课表 调试信息 ===")
        appendLine("时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        appendLine("App 版本：${di.appVersionName}（${di.appVersionCode}）")
        appendLine("设备：${di.manufacturer} ${di.model} · Android ${di.osVersion}")
        appendLine("设备标识：${di.deviceId}")
        appendLine("主后端：${vm.apiBase.ifEmpty { "未配置" }}")
        appendLine("学习通后端：${vm.xxtBase.ifEmpty { "未配置" }}")
        appendLine("寻址来源：${vm.via.ifEmpty { "-" }}")
        // A null heartbeat prints as not sent.
        appendLine("心跳：${hb?.let { if (it.success) "已连接（${it.serverBase}）" else "未连上：${it.message}" } ?: "未发送"}")
        appendLine("登录态：" + (if (vm.loggedIn) "已登录" else "未登录"))
        appendLine("--- 最近签到日志（最多 20 条）---")
        if (logs.isEmpty()) appendLine("（无）")
        logs.forEach { appendLine("${it.date} ${it.time} ${it.location} ${if (it.success) "成功" else "失败"} ${it.message.orEmpty()}") }
    }
}
