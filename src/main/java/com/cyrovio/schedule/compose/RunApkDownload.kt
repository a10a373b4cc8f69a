/*
 * Downloads an update package for startApkDownload and records every outcome in the view model's
 * apkDownload state. Without install permission it opens the permission settings and stops with
 * needPermission set. Otherwise it downloads, posting progress on the main dispatcher, and on
 * completion marks ready with the file size as both counts. An ApkUpdateException message is shown
 * as is; any other exception gets a generic prefix.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import com.cyrovio.schedule.compose.platform.ApkUpdateException
import com.cyrovio.schedule.compose.platform.ApkUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runApkDownload(
    app: Context,
    model: AppViewModel,
    url: String,
    expectedVersion: Int?,
) {
    // Checked first so nothing is downloaded when installing would be refused.
    if (!ApkUpdater.canInstallPackages(app)) {
        ApkUpdater.openInstallPermissionSettings(app)
        model.apkDownload = model.apkDownload.copy(
            running = false,
            error = "系统未允许安装未知来源应用：请在刚打开的设置页里打开「允许安装未知应用」，返回后再点一次「立即更新」。",
            needPermission = true,
        )
        return
    }
    try {
        val file = ApkUpdater.download(app, url, expectedVersion) { done, total ->
            withContext(Dispatchers.Main) {
                model.apkDownload = model.apkDownload.copy(
                    downloaded = done,
                    total = total,
                )
            }
        }
        model.apkDownload = model.apkDownload.copy(
            running = false,
            ready = true,
            downloaded = file.length(),
            total = file.length(),
            error = "",
        )
    } catch (e: ApkUpdateException) {
        model.apkDownload = model.apkDownload.copy(
            running = false,
            error = e.message ?: "下载失败，请重试。",
        )
    } catch (e: Exception) {
        model.apkDownload = model.apkDownload.copy(
            running = false,
            error = "下载失败：${e.message ?: "未知错误"}",
        )
    }
}
