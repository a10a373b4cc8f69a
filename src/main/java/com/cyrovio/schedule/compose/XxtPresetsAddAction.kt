/*
 * Sends a new preset address with the given coordinates from a coroutine and reports the result in
 * the message state. On success it clears the form fields and reloads the presets list.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.network.XxtApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Adds a preset address; the title doubles as the text when no text is given. */
internal fun addPreset(
    scope: CoroutineScope,
    xxt: XxtApi,
    la: Double,
    lo: Double,
    titleState: MutableState<String>,
    textState: MutableState<String>,
    messageState: MutableState<String>,
    latState: MutableState<String>,
    lngState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    presetsState: MutableState<XxtApi.XxtPresets>,
) {
    scope.launch {
        val result = xxt.addPresetAddress(
            titleState.value.trim(),
            textState.value.trim().ifEmpty { titleState.value.trim() },
            la,
            lo,
        )
        // A message from the server is used when present; otherwise the text depends on success.
        messageState.value = result.message ?: if (result.success) "已添加" else "添加失败"
        if (result.success) {
            titleState.value = ""
            textState.value = ""
            latState.value = ""
            lngState.value = ""
            // The form is cleared and reloaded only on success, so the user's input stays in place
            // for a retry. The reload starts a separate coroutine in the same scope.
            loadPresets(scope, loadingState, xxt, presetsState, messageState)
        }
    }
}
