/*
 * Click handler for deleting a preset picture. Each invocation launches an XxtPresetDeleteJob in
 * the given coroutine scope, handing it the API, the picture, the scope and the shared state
 * holders.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class XxtPresetDeleteClick(
    private val scope: CoroutineScope,
    private val xxt: XxtApi,
    private val picture: XxtApi.XxtPresetPicture,
    private val loading: MutableState<Boolean>,
    private val presets: MutableState<XxtApi.XxtPresets>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = XxtPresetDeleteJob(xxt, picture, scope, loading, presets, message))
    }
}
