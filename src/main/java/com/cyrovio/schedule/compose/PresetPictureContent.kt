/*
 * Lays out one preset picture as a row. The row holds an optional thumbnail decoded from the
 * picture's base64 JPEG data, then its title, then a delete label. Clicking the label runs
 * XxtPresetDeleteClick, which shares the loading, presets and message states.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.network.XxtApi
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PresetPictureContent(
    picture: XxtApi.XxtPresetPicture,
    scope: CoroutineScope,
    xxt: XxtApi,
    loading: MutableState<Boolean>,
    presets: MutableState<XxtApi.XxtPresets>,
    message: MutableState<String>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // When decoding yields null, both the thumbnail and its spacer are skipped, so the title
        // starts at the row edge.
        decodeDataUri("data:image/jpeg;base64,${picture.data}")?.let { image ->
            Image(image, null, Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)))
            Spacer(Modifier.width(10.dp))
        }
        // Takes the remaining width, and an empty title falls back to the picture id.
        T(picture.title.ifEmpty { picture.id }, xxtTextPrimary, 13, modifier = Modifier.weight(1f))
        // remember reuses the click handler while scope, xxt and picture stay the same.
        T("删除", xxtWarn, 12, modifier = Modifier.clickable(onClick = remember(scope, xxt, picture) { XxtPresetDeleteClick(scope, xxt, picture, loading, presets, message) }))
    }
}
