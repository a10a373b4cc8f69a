/*
 * Loaded data plus its cache origin, update time and optional error message.
 */
package com.cyrovio.schedule.core.data

data class CachedLoadResult<T>(
    val data: T,
    val fromCache: Boolean,
    val updatedAt: Long,
    val error: String? = null
)
