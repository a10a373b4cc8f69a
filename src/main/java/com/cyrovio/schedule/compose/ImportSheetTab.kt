/*
 * Import sheet tabs, each carrying the Chinese label shown to users.
 */
package com.cyrovio.schedule.compose

internal enum class ImportSheetTab(val label: String) {
    JW("教务系统"),
    HTML("粘贴源码"),
    JSON("导入 JSON"),
}
