/*
 * When success is set, waits 1500 ms then calls vm.back(); otherwise returns immediately.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun backAfterFeedbackSuccess(vm: AppViewModel, success: MutableState<Boolean>) {
    if (success.value) {
        delay(1500L)
        vm.back()
    }
}
