/*
 * Uploads a picture as a new preset, then fetches the presets again and reports the outcome
 * through the caller's state holders.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi

/** 上传预设图片，成功后刷新预设图片列表并选中该图片。 */
internal suspend fun uploadPresetPicture(
    xxt: XxtApi,
    b64: String,
    presetPictures: MutableState<List<XxtApi.XxtPresetPicture>>,
    photoBase64: MutableState<String>,
    resultOk: MutableState<Boolean?>,
    resultMsg: MutableState<String>
) {
    // The suffix is the current millis modulo 10000, so it ranges from 0 to 9999, e.g.
    // 1700000012345 gives 2345.
    val name = "预设图片 ${System.currentTimeMillis() % 10000}"
    val res = xxt.addPresetPicture(name, b64)
    if (!res.success) {
        resultOk.value = false
        resultMsg.value = res.message ?: "上传失败"
        return
    }
    val presets = xxt.getPresets()
    // When the refreshed response has no picture list, the previous list is kept.
    presetPictures.value = presets.presets?.pictures ?: presetPictures.value
    photoBase64.value = b64
    resultOk.value = true
    resultMsg.value = "图片已上传并选中"
}
