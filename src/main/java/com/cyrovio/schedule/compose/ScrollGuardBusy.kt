/*
 * Waits the given delay, then resets GlassPerf.scrolling; cancelling during the wait leaves the
 * flag true.
 */
package com.cyrovio.schedule.compose

import kotlinx.coroutines.delay

/** 等待 settleDelayMs 后清除滚动标志。 */
private suspend fun markBusy(settleDelayMs: Long) {
    delay(settleDelayMs)
    GlassPerf.scrolling.value = false  // 滚动已停止
}
