/*
 * Loads the preset address list into shared state and moves an address between the primary and
 * backup slots. Both functions work in coroutines on the caller's scope and report through the
 * same message state. togglePresetSlot calls loadPresets after a successful update, so the list
 * shows the new slot. loadingState covers only the fetch, not the slot update.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.XxtApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal fun loadPresets(
    scope: kotlinx.coroutines.CoroutineScope,
    loadingState: MutableState<Boolean>,
    xxt: XxtApi,
    presetsState: MutableState<XxtApi.XxtPresets>,
    messageState: MutableState<String>,
) {
    scope.launch {
        loadingState.value = true
        try {
            // On a failed fetch the previous presets stay shown and a message is set.
            val result = runCatching { xxt.getPresetAddresses() }
            val out = result.getOrNull()
            out?.let { presetsState.value = it }
            result.exceptionOrNull()?.let { messageState.value = it.message ?: "加载失败" }
        } finally {
            // The finally block clears the loading flag whether the fetch succeeds or fails.
            loadingState.value = false
        }
    }
}

/** Moves the address to the other slot (backup becomes primary and vice versa). */
internal fun togglePresetSlot(
    scope: CoroutineScope,
    address: XxtApi.XxtPresetAddress,
    client: ApiClient,
    base: String,
    sid: String,
    loadingState: MutableState<Boolean>,
    xxt: XxtApi,
    presetsState: MutableState<XxtApi.XxtPresets>,
    messageState: MutableState<String>,
) {
    scope.launch {
        // Any slot value other than "backup", including an empty one, becomes "backup".
        val body = JSONObject().put("slot", if (address.slot == "backup") "primary" else "backup")
        val (ok, msg) = updatePresetAddress(client, base, address.id, body, sid)
        if (ok) {
            loadPresets(scope, loadingState, xxt, presetsState, messageState)
        } else {
            // After a failure the list is not reloaded, and an empty error message falls back to
            // the default text.
            messageState.value = msg.ifEmpty { "修改失败" }
        }
    }
}
