/*
 * Three severity levels, each pairing a lowercase key with a Chinese label.
 */
package com.cyrovio.schedule.core.data.platform

enum class DiagnosticSeverity(val key: String, val label: String) {
    INFO("info", "提示"),
    WARNING("warning", "警告"),
    ERROR("error", "错误"),
}
