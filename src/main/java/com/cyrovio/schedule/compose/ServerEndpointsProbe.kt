package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

/**
 * Probes the [AppViewModel] with the requested endpoints and propagates
 * the outcome to the UI state.
 */
internal suspend fun probeServerEndpoints(
    vm: AppViewModel,
    requestedApi: String,
    requestedXxt: String,
    api: MutableState<String>,
    xxt: MutableState<String>,
    hint: MutableState<String>,
    probing: MutableState<Boolean>,
) {
    try {
        val applied = vm.applyServerAddress(requestedApi, requestedXxt)
        if (applied) {
            // Show the view model's bases after applying, not the raw requested strings.
            api.value = vm.apiBase
            xxt.value = vm.xxtBase
            hint.value = "已应用：${vm.apiBase}"
        } else {
            hint.value = "网址无效或后端未响应，当前地址仍然生效"
        }
    } finally {
        // Cleared in finally so the probing state ends even when applyServerAddress throws.
        probing.value = false
    }
}
