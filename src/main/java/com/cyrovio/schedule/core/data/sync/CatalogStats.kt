package com.cyrovio.schedule.core.data.sync

/** 目录统计摘要。 */
data class CatalogStats(
    val total: Int = 0,
    val duplicates: Int = 0,
    val expired: Int = 0,
    val incompatible: Int = 0,
    val totalBytes: Long = 0,
    val byKind: Map<ArtifactKind, Int> = emptyMap()
)
