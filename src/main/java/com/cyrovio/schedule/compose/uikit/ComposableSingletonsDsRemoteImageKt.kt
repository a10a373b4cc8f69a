package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.Composable

/** 空的 composable 内容，供 DsRemoteImage 使用。 */
object ComposableSingletonsDsRemoteImageKt {
    /**
     * One shared no-op content lambda, so callers reuse it instead of allocating a new empty
     * lambda each time.
     */
    val `lambda`: @Composable () -> Unit = {}
}
