/*
 * Shows a prompt for a pushed update notice, letting the user download and install the new APK,
 * open a cloud-drive link, or put the update off. A LaunchedEffect copies each non-null
 * vm.updateNotice into the remembered pendingUpdate and makes the dialog visible. pendingUpdate is
 * cleared only when the dialog reports onDismissed, so the text stays in place while the dialog
 * hides. When the version is marked forceUpdate, the two skip buttons and outside dismissal are
 * left out.
 */
package com.cyrovio.schedule.compose.platform

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.uikit.DsAlertDialog
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.core.data.PushNotice

@Composable
fun UpdatePromptDialog(vm: AppViewModel) {
    val incomingUpdate = vm.updateNotice
    // Kept apart from vm.updateNotice, so the dialog keeps its content even after the notice goes
    // back to null.
    var pendingUpdate by remember { mutableStateOf<PushNotice.Update?>(null) }
    var visible by remember { mutableStateOf(false) }

    // 收到新的更新通知就记下并展示弹窗。
    LaunchedEffect(incomingUpdate) {
        if (incomingUpdate != null) {
            pendingUpdate = incomingUpdate
            visible = true
        }
    }

    // With no pending notice, composition stops here, and none of the effects or actions below are
    // set up.
    val update = pendingUpdate ?: return
    val context = LocalContext.current
    val device = vm.core.deviceInfo
    val version = vm.version
    // A null version counts as not forced.
    val forceUpdate = version?.forceUpdate == true

    val rawDownloadUrl = version?.updateUrl.orEmpty()

    // 只沿用同一直链、同一版本的下载状态，否则视为尚未下载。
    val download = vm.apkDownload.let {
        // For example, a state downloaded from another URL, or for versionCode 41 while this
        // update is 42, is swapped for a fresh default state, so no progress or ready flag from
        // another package is shown.
        if (it.sourceUrl == rawDownloadUrl && it.versionCode == update.versionCode) it
        else AppViewModel.ApkDownloadState()
    }

    // 加载网盘分享链接，作为直链之外的备选下载方式。
    LaunchedEffect(Unit) { vm.loadShareLinks() }
    val panLink = vm.panDownloadLink()

    val heading = update.title.ifEmpty {
        if (update.versionName.isNotEmpty()) "发现新版本 ${update.versionName}" else "发现新版本"
    }
    // When the total is unknown (0 or less), only the downloaded size is shown.
    val progressLine = if (download.total > 0) {
        "已下载 ${formatApkSize(download.downloaded)} / ${formatApkSize(download.total)}"
    } else {
        "已下载 ${formatApkSize(download.downloaded)}"
    }
    val body = buildString {
        append("当前版本 ${versionText(device.appVersionName, device.appVersionCode)}")
        append(" → 新版本 ${versionText(update.versionName, update.versionCode)}")
        if (update.message.isNotEmpty()) {
            append("\n\n")
            append(update.message)
        }
        if (forceUpdate) append("\n\n此为强制更新版本，请尽快更新。")
        if (download.running) {
            append("\n\n正在下载新版本：")
            append(progressLine)
            append("（中途切走也没关系，回来会接着下）")
        } else if (download.ready) {
            append("\n\n新版本已下载完成，点「立即更新」即可安装。")
        }
        if (download.error.isNotEmpty()) {
            append("\n\n")
            append(download.error)
        }
        append("\n\n服务器直链可能很慢，也可以点「网盘下载」用网盘取包。")
    }

    // 下载完成且弹窗仍可见时，自动拉起系统安装。
    LaunchedEffect(download.ready) {
        if (download.ready && visible) {
            vm.installDownloadedApk(context)
        }
    }

    val actions = buildList {
        add(
            DsDialogAction(
                label = when {
                    // Order matters: a running download wins over ready, and ready wins over the
                    // URL check.
                    download.running -> "下载中…"
                    download.ready -> "安装并更新"
                    rawDownloadUrl.isNotEmpty() -> "立即更新"
                    else -> "查看更新说明"
                },
                role = DsDialogActionRole.Confirm,
                enabled = !download.running,
                onClick = {
                    when {
                        download.ready -> {
                            // 安装未能拉起时保持弹窗打开。
                            if (vm.installDownloadedApk(context) == null) {
                                // A null result from the install call is taken as launched, so the
                                // version is marked prompted and the notice is dismissed for good.
                                vm.markUpdatePrompted(update.versionCode)
                                visible = false
                                vm.dismissUpdateNotice(true)
                            }
                        }
                        // With no direct link there is nothing to download, so the user is sent to
                        // the "update" screen instead.
                        rawDownloadUrl.isBlank() -> {
                            vm.markUpdatePrompted(update.versionCode)
                            visible = false
                            vm.navigate("update")
                        }
                        else -> {
                            // 开始下载不关弹窗；下载完成后会自动安装。
                            vm.startApkDownload(context, rawDownloadUrl)
                        }
                    }
                },
            ),
        )
        // panLink may be blank, and then openExternalUrl does nothing.
        add(
            DsDialogAction(
                label = "网盘下载",
                role = DsDialogActionRole.Neutral,
                onClick = { openExternalUrl(context, panLink) },
            ),
        )
        if (!forceUpdate) {
            add(
                DsDialogAction(
                    label = "不再提示",
                    role = DsDialogActionRole.Neutral,
                    onClick = {
                        visible = false
                        vm.dismissUpdateNotice(true)
                    },
                ),
            )
            add(
                DsDialogAction(
                    label = "稍后更新",
                    role = DsDialogActionRole.Neutral,
                    onClick = {
                        visible = false
                        vm.dismissUpdateNotice(false)
                    },
                ),
            )
        }
    }

    DsAlertDialog(
        visible = visible,
        onDismissRequest = {
            if (!forceUpdate) {
                // Only reached when not forced; with a forced update, back presses and outside
                // taps leave the dialog open.
                visible = false
                vm.dismissUpdateNotice(false)
            }
        },
        title = heading,
        message = body,
        actions = actions,
        onDismissed = { pendingUpdate = null },
    )
}

private fun versionText(name: String, code: Int): String {
    val trimmed = name.trim()
    // For example, " 2.1 " with code 42 gives "2.1（code 42）", and an empty name gives "code 42".
    return if (trimmed.isEmpty()) "code $code" else "$trimmed（code $code）"
}

private fun openExternalUrl(context: Context, url: String) {
    if (url.isBlank()) return
    // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context, and runCatching swallows
    // failures such as having no app to open the link.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
