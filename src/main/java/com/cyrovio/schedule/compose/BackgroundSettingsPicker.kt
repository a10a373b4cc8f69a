/*
 * Imports a picked image as wallpaper on the IO dispatcher and reports the outcome through the
 * caller's callbacks; Monet refresh and both bumps run only after a successful import.
 */
package com.cyrovio.schedule.compose

import android.net.Uri

import com.cyrovio.schedule.core.data.BackgroundStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 导入在 IO 线程跑，不挡主线程。
internal suspend fun importWallpaper(
    vm: AppViewModel,
    store: BackgroundStore,
    uri: Uri,
    importing: (Boolean) -> Unit,
    message: (String) -> Unit,
    messageIsError: (Boolean) -> Unit,
    bump: () -> Unit,
) {
    val outcome = withContext(Dispatchers.IO) {
        // 捕获所有 Throwable 而不只 Exception：OutOfMemoryError（Error）等也降级为 Failure，
        // APP 保持活着。
        try {
            store.importImage(uri)
        } catch (e: Throwable) {
            BackgroundStore.ImportOutcome.Failure("导入失败：${e.message ?: e.javaClass.simpleName}")
        }
    }
    // Cleared before branching, so the busy flag drops on both success and failure.
    importing(false)
    when (outcome) {
        is BackgroundStore.ImportOutcome.Success -> Unit
        is BackgroundStore.ImportOutcome.Failure -> {
            message(outcome.reason)
            messageIsError(true)
            return
        }
    }
    // A non-null return is error text; the wallpaper still counts as set, so that text is appended
    // to the success message and marks it as an error.
    val monetError = vm.refreshMonetAfterWallpaperChange()
    message(if (monetError == null) "壁纸已设置" else "壁纸已设置；$monetError")
    messageIsError(monetError != null)
    vm.bumpBackground()
    bump()
}
