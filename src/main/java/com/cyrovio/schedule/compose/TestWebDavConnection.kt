/*
 * Probes the configured WebDAV folder; the success text is returned only if test() completes.
 */
package com.cyrovio.schedule.compose

internal suspend fun testWebDavConnection(vm: AppViewModel): String {
    val client = vm.core.backup.createClient(vm.core.apiClient)
    client.test()
    return "连接成功，目录可访问"
}
