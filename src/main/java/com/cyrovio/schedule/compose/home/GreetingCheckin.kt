/*
 * Runs the daily check-in, toasts the result, then refreshes the points summary whether or not
 * check-in succeeded.
 */
package com.cyrovio.schedule.compose.home

import android.content.Context
import android.widget.Toast

import com.cyrovio.schedule.compose.AppViewModel

/** 首页「每日签到」：签到后提示结果并刷新积分摘要。 */
internal suspend fun greetingCheckin(vm: AppViewModel, context: Context) {
    val r = vm.core.pointsApi.checkin()
    val msg = if (r.ok) {
        "签到成功 +${r.gained}"
    } else {
        // An empty failure message falls back to the fixed text.
        r.message.ifEmpty { "签到失败" }
    }
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    vm.refreshPointsSummary(true)
}
