/*
 * Deletes one preset picture by its id, then reloads the presets screen through the shared
 * loading, presets and message states.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.network.XxtApi

import kotlinx.coroutines.CoroutineScope

internal suspend fun deletePresetPicture(
    presets: XxtApi,
    picture: XxtApi.XxtPresetPicture,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    presetsState: MutableState<XxtApi.XxtPresets>,
    messageState: MutableState<String>,
) {
    presets.delPresetPicture(picture.id)
    // Runs after the delete call returns, so the reload reflects the removal.
    xxtPresetsScreenLoad(scope, loadingState, presets, presetsState, messageState)
}
