/*
 * APPEND keeps existing courses and REPLACE discards them; each mode has a display label.
 */
package com.cyrovio.schedule.core.data.importing

enum class ImportCommitMode(val label: String) {
    APPEND("增量添加"),
    REPLACE("覆盖当前课表"),
}
