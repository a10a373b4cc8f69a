/*
 * Describes one versioned migration step: flags used in planning, a forward table transform, and
 * an optional reverse transform.
 */
package com.cyrovio.schedule.core.data.sync

/** 单步 schema 迁移，含正向变换与可选的反向变换. */
data class SchemaMigrationStep(
    val from: Int,
    val to: Int,
    val id: String,
    val summary: String,
    val destructive: Boolean = false,
    val lossyRollback: Boolean = false,
    val apply: (SchemaTables) -> SchemaTables,
    val revert: ((SchemaTables) -> SchemaTables)? = null,
) {
    val reversible: Boolean get() = revert != null
}
