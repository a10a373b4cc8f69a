/*
 * Records which steps were applied plus a message; isNoop means no step ran.
 */
package com.cyrovio.schedule.core.data.school

/** 已应用迁移的结果。 */
data class MigrationOutcome(
    val applied: List<MigrationStep>,
    val message: String,
) {
    val isNoop: Boolean get() = applied.isEmpty()
}
