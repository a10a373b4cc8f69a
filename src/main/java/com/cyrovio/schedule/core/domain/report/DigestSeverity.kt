/*
 * Three alert severity levels, each carrying a short Chinese label.
 */
package com.cyrovio.schedule.core.domain.report

enum class DigestSeverity(val label: String) {
    INFO("提示"),
    WARNING("注意"),
    CRITICAL("要紧")
}
