/*
 * Sends the captcha answer x with the stored context for verification; on success it closes the
 * captcha and passes the returned validate value to the replay callback, otherwise it sets an
 * error message.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.XxtApi

internal suspend fun verifyCaptcha(
    xxt: XxtApi,
    x: Double,
    captchaData: XxtApi.XxtCaptchaData,
    captchaCtx: MutableState<Triple<String, String, String>>,
    captcha: MutableState<XxtApi.XxtCaptchaData?>,
    captchaReplay: MutableState<(String) -> Unit>,
    captchaError: MutableState<String>,
    captchaBusy: MutableState<Boolean>
) {
    val (validate, token, idv) = captchaCtx.value
    // An empty token or idv in the context is passed as null rather than as an empty string.
    val ctxToken = token.takeIf { it.isNotEmpty() }
    val ctxIdv = idv.takeIf { it.isNotEmpty() }
    // The fourth parameter keeps its default value
    val r = xxt.captchaVerify(x, captchaData.raw, validate, token = ctxToken, idv = ctxIdv)
    // Success counts only when a validate value is also returned.
    if (r.success && r.validate != null) {
        captcha.value = null
        captchaReplay.value.invoke(r.validate)
    } else {
        captchaError.value = r.message ?: "验证失败，请重拖或换一张"
    }
    // Busy is cleared after both success and failure.
    captchaBusy.value = false
}
