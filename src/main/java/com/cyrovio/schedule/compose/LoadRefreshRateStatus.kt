/*
 * Stores the refresh-rate status for a mode in Compose state.
 */
package com.cyrovio.schedule.compose

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.compose.platform.RefreshRateController

private fun loadRefreshRateStatus(
    context: Context,
    mode: String,
    status: MutableState<RefreshRateController.Status?>,
) {
    // Any non-Activity context gives null here, clearing the status.
    val activity = context as? Activity
    status.value = activity?.let { RefreshRateController.status(it, mode) }
}
