/*
 * Sets loggedIn to whatever api.ensureSession() returns, so screen state follows the session
 * check.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.LifeServiceApi

internal suspend fun lifeServicesScreenCheckLogin(api: LifeServiceApi, loggedIn: MutableState<Boolean>) {
        loggedIn.value = api.ensureSession()
    
}
