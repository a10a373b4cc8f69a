/*
 * Thin suspend wrapper delegating to AppViewModel.fetchInbox.
 */
package com.cyrovio.schedule.compose

// 拉取收件箱消息（使用默认参数）。
suspend fun refreshInbox(vm: AppViewModel) {
    vm.fetchInbox()
}
