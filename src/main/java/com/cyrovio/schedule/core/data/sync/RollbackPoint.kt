/*
 * Holds a saved copy of tables, each a list of string-keyed rows, tagged with its schema version
 * and capture time, and can count rows, rebuild SchemaTables or hash the content.
 */
package com.cyrovio.schedule.core.data.sync

/** A snapshot of table rows taken at a given schema version. */
data class RollbackPoint(
    val id: String,
    val capturedAt: Long,
    val schemaVersion: Int,
    val tables: Map<String, List<Map<String, String>>>,
) {
    /**
     * Sums row counts across all tables; an empty map gives 0.
     */
    val rowCount: Int get() = tables.values.sumOf { it.size }

    fun toTables(): SchemaTables = SchemaTables.of(tables)

    /** 摘要指纹：按表名与列名排序后对全部行内容做 SHA-256. */
    fun fingerprint(): String = sha256Hex(
        tables.entries.sortedBy { it.key }.joinToString("\n") { (name, rows) ->
            "$name#" + rows.joinToString(";") { row ->
                row.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }
            }
        },
    )
}
