/*
 * Holds observable state for one async request. Callers call start, then succeed or fail, and
 * reset returns everything to its initial values.
 */
package com.cyrovio.schedule.compose.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 异步请求态：阶段 / 错误 / 已加载版本戳 */
class AsyncFields {
    var phase by mutableStateOf(LoadPhase.Idle)
    var error by mutableStateOf<String?>(null)
    /**
     * fail leaves this untouched, so the last successful revision survives a failed reload; only
     * reset sets it back to 0.
     */
    var loadedRevision by mutableIntStateOf(0)

    val isLoading: Boolean get() = phase == LoadPhase.Loading

    fun start() { phase = LoadPhase.Loading; error = null }

    fun succeed(revision: Int) { phase = LoadPhase.Ready; error = null; loadedRevision = revision }

    fun fail(message: String) { phase = LoadPhase.Failed; error = message }

    fun reset() { phase = LoadPhase.Idle; error = null; loadedRevision = 0 }
}
