/*
 * Ensures the remote folder exists, then uploads the exported JSON under the configured file name.
 */
package com.cyrovio.schedule.compose

internal suspend fun uploadWebDavBackup(vm: AppViewModel): String {
    val client = vm.core.backup.createClient(vm.core.apiClient)
    client.ensureDirectory()
    val name = vm.core.backup.fileName()
    val json = vm.core.backup.exportJson()
    client.put(name, json)
    return "已上传备份：$name"
}
