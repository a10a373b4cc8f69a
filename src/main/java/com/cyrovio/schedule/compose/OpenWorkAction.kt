/*
 * Click action that opens a work through the view model, doing nothing when its taskrefId is
 * empty.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.XxtApi

private class OpenWorkAction(
    private val work: XxtApi.XxtWork,
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        if (work.taskrefId.isNotEmpty()) vm.openXxtWork(work.taskrefId, work.workName)
    }
}
