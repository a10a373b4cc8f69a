package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.LifeServiceApi

// Failures are ignored; the previous captcha image stays in place.
internal suspend fun fetchDormCaptcha(api: LifeServiceApi, captchaImage: MutableState<String>) {
    // runCatching catches every Throwable here, including coroutine cancellation.
    runCatching {
        val image = api.fetchLifeCaptcha()
        captchaImage.value = image
    }
}
