/*
 * Downloads and installs an APK from a direct URL, reporting progress and outcome through the
 * caller's Compose states: a downloading flag, an error text and a success message.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.compose.platform.ApkUpdateResult
import com.cyrovio.schedule.compose.platform.ApkUpdater

internal suspend fun runShareAppApkUpdate(
    context: Context,
    directUrl: String,
    apkError: MutableState<String>,
    apkDownloading: MutableState<Boolean>,
    message: MutableState<String>
) {
    // Clears the previous error so a retry starts clean.
    apkError.value = ""
    val updateResult = ApkUpdater.update(
        context = context,
        url = directUrl,
        onDownloadStart = { apkDownloading.value = true }
    )
    // Reset after any result, since onDownloadStart may have set it true.
    apkDownloading.value = false
    when (updateResult) {
        is ApkUpdateResult.Installed -> message.value = "安装包已下载，正在打开安装界面"

        is ApkUpdateResult.NeedPermission -> apkError.value = updateResult.message
        is ApkUpdateResult.Failed -> apkError.value = updateResult.message
    }
}
