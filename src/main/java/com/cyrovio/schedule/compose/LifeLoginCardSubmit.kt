/*
 * Runs one login attempt from the login card's state and reports back through it: success calls
 * onLogged, failures write error and may load a new captcha image, and loading is always reset at
 * the end.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.cyrovio.schedule.core.data.LifeServiceApi
import com.cyrovio.schedule.core.network.ApiException
import kotlinx.coroutines.CoroutineScope

internal suspend fun lifeLoginCardSubmit(
    api: LifeServiceApi,
    onLogged: () -> Unit,
    captchaCode: MutableState<String>,
    account: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    scope: CoroutineScope,
    captchaBitmap: MutableState<ImageBitmap?>,
    loading: MutableState<Boolean>,
) {

                    try {
                        // A blank captcha code picks the plain login; otherwise all three trimmed
                        // fields go to the captcha login.
                        if (captchaCode.value.isNotBlank()) {
                            api.loginWithCaptcha(account.value.trim(), password.value.trim(), captchaCode.value.trim())
                        } else {
                            api.login(account.value.trim(), password.value.trim())
                        }
                        onLogged()
                    } catch (e: ApiException) {
                        // NEED_CAPTCHA keeps the typed code and only reloads the image; other API
                        // errors also clear the code, so the next submit uses plain login.
                        if (e.message == "NEED_CAPTCHA") {
                            error.value = "密码错误次数过多，请输入验证码后重试"
                            refreshCaptcha(scope, api, captchaBitmap)
                        } else {
                            error.value = e.message ?: "登录失败"
                            captchaCode.value = ""
                            refreshCaptcha(scope, api, captchaBitmap)
                        }
                    } catch (e: Exception) {
                        // Other exceptions set a message but leave the captcha image untouched.
                        error.value = "登录异常：${e.message}"
                    } finally {
                        loading.value = false
                    }
                
}
