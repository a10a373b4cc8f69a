/*
 * Lists remote backup files into a shared state that the caller observes, and deletes one by name
 * and then lists again; each call builds its own client.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

import com.cyrovio.schedule.core.network.WebDavClient

internal suspend fun listWebDavBackups(vm: AppViewModel, entries: MutableState<List<WebDavClient.Entry>>): String {
    val client = vm.core.backup.createClient(vm.core.apiClient)
    // Only names ending in .json are kept, so other remote files never appear.
    val list = client.list().filter { it.name.endsWith(".json") }
    entries.value = list
    return if (entries.value.isEmpty()) "远端目录没有备份文件" else "远端备份 ${entries.value.size} 个"
}

/** Deletes one remote backup file, then lists the folder again. */
internal suspend fun deleteWebDavBackup(vm: AppViewModel, name: String, entries: MutableState<List<WebDavClient.Entry>>): String {
    vm.core.backup.createClient(vm.core.apiClient).delete(name)
    listWebDavBackups(vm, entries)
    return "已删除 $name"
}
