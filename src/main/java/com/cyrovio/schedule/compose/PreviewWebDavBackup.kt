/*
 * Downloads the backup named by the backup settings, parses it into a summary and stores that
 * summary with the raw JSON in preview state, writing nothing locally.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState

internal suspend fun previewWebDavBackup(vm: AppViewModel, preview: MutableState<RestorePreviewView?>): String {
    val client = vm.core.backup.createClient(vm.core.apiClient)
    val name = vm.core.backup.fileName()
    val json = client.get(name)
    val result = vm.core.backup.previewJson(json)
    preview.value = RestorePreviewView(
        result.createdAt,
        result.totalKeys,
        result.rejectedKeys,
        result.categories.map { it.label to it.count },
        json,
    )
    return "已解析远端备份，确认后再写入本机"
}
