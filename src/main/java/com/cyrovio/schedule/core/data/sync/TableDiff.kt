/*
 * Records one table's row counts before and after a merge, with change counts.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 某张表合并前后的对比统计。
 */
public data class TableDiff(
    val table: String,
    val before: Int,
    val after: Int,
    val added: Int = 0,
    val removed: Int = 0,
    val updated: Int = 0,
    val common: Int = 0,
) {
    public val rowDelta: Int get() = after - before
    /**
     * Also true when all counts are zero but totals differ.
     */
    public val changed: Boolean get() = added > 0 || removed > 0 || updated > 0 || before != after
}
