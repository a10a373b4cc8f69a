/*
 * Waits, refreshes promotion state, then bumps a Compose revision counter so any composition
 * reading it recomposes.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.live.LiveActivityScheduler
import kotlinx.coroutines.delay

/**
 * 延迟 600ms 后刷新推广状态（忽略异常），再将 revision 加一。
 */
internal suspend fun refreshLiveActivityOnRecheck(context: Context, revision: MutableState<Int>) {
    // If the calling coroutine is cancelled during this wait, neither the refresh nor the bump
    // happens.
    delay(600L)
    runCatching { LiveActivityScheduler.refreshPromotionState(context) }
    revision.value = revision.value + 1
}
