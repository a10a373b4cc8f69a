/*
 * Re-derives Monet colors from the current wallpaper and reports any problem through the
 * callbacks.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.BackgroundStore

// 刷新 —— 按当前壁纸重新取色；没有壁纸时提示先选一张。
internal suspend fun refreshMonetColors(
    vm: AppViewModel,
    store: BackgroundStore,
    message: (String) -> Unit,
    messageIsError: (Boolean) -> Unit,
    bump: () -> Unit,
) {
    val monetError = vm.refreshMonetAfterWallpaperChange()
    if (monetError != null) {
        message(monetError)
        messageIsError(true)
    } else if (store.state().imagePath == null) {
        message("还没有壁纸，先选一张壁纸才能取色")
        messageIsError(true)
    }
    // 递增版本号，让界面重新读取 state()。
    bump()
}
