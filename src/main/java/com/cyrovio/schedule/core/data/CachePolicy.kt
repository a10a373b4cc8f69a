/*
 * Four cache-expiry rules: a minute interval, fixed daily hours, always, or never.
 */
package com.cyrovio.schedule.core.data

/**
 * 缓存过期策略
 */
sealed class CachePolicy {
    data class Minutes(val value: Long) : CachePolicy()
    data class DailyAt(val hours: List<Int>) : CachePolicy()
    object Always : CachePolicy()
    object Never : CachePolicy()
}
