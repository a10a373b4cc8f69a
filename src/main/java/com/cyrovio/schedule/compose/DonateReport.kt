/*
 * Sends a donation record's channel, amount, order number and message to the app API.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.DonateStore

// 上报一条待确认记录到后端（绑定到当前账号的学号）。
suspend fun reportDonateRecord(vm: AppViewModel, rec: DonateStore.DonateRecord) {
    // studentId is null when prefs hold no user.
    vm.core.appApi.reportDonate(
        channel = rec.channel,
        amount = rec.amount,
        orderNo = rec.orderNo,
        message = rec.message,
        studentId = vm.core.prefs.user?.studentId,
    )
}
