package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.data.BackgroundStore

// 刷新 —— 按当前壁纸重新取色；没有壁纸时提示先选一张。
internal suspend fun refreshBackgroundMessage(
    vm: AppViewModel,
    store: BackgroundStore,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    rev: MutableState<Int>,
) {
    val monetError = vm.refreshMonetAfterWallpaperChange()
    if (monetError != null) {
        message.value = monetError
        messageIsError.value = true
    } else if (store.state().imagePath == null) {
        message.value = "还没有壁纸，先选一张壁纸才能取色"
        messageIsError.value = true
    }
    // 递增版本号，让界面重新读取 state()。
    rev.value = rev.value + 1
}
