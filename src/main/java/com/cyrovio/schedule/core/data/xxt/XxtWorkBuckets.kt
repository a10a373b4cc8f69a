/*
 * Holds homework split into four deadline lists, returning the list for a given XxtBucket and a
 * summed count that isEmpty checks against zero.
 */
package com.cyrovio.schedule.core.data.xxt

/**
 * XXT homework (作业) grouped into four deadline buckets.
 *
 * 作业按截止时间分成四个桶。
 */
data class XxtWorkBuckets(
    val dueSoon: List<XxtWorkItem> = emptyList(),
    val thisWeek: List<XxtWorkItem> = emptyList(),
    val earlier: List<XxtWorkItem> = emptyList(),
    val expired: List<XxtWorkItem> = emptyList(),
) {
    fun items(bucket: XxtBucket): List<XxtWorkItem> = when (bucket) {
        XxtBucket.DUE_SOON -> dueSoon
        XxtBucket.THIS_WEEK -> thisWeek
        XxtBucket.EARLIER -> earlier
        XxtBucket.EXPIRED -> expired
    }

    /**
     * Computed on every read, not stored; for example, list sizes 2, 0, 1 and 3 give 6.
     */
    val total: Int
        get() = dueSoon.size + thisWeek.size + earlier.size + expired.size

    fun isEmpty(): Boolean = total == 0
}
