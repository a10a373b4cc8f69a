/*
 * Renders one preset picture entry of a lazy list. It takes the picture at the given index and
 * places PresetPictureContent inside an XxtCard over the backdrop.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.PresetPictureItem(
    index: Int,
    items: List<XxtApi.XxtPresetPicture>,
    backdrop: Backdrop,
    scope: CoroutineScope,
    xxt: XxtApi,
    loading: MutableState<Boolean>,
    presets: MutableState<XxtApi.XxtPresets>,
    message: MutableState<String>,
) {
    // An index outside items throws.
    val picture = items[index]
    XxtCard(backdrop) { PresetPictureContent(picture, scope, xxt, loading, presets, message) }
}
