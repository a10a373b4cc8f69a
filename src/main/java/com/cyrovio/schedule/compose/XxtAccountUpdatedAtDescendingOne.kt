/*
 * Sorts items newest first by updatedAt, after casting each one to XxtApi.XxtAccountInfo.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.XxtApi

class XxtAccountUpdatedAtDescendingOne<T> : Comparator<T> {
    /**
     * Swapping b and a inside compareValues reverses the natural order.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as XxtApi.XxtAccountInfo).updatedAt,
        (a as XxtApi.XxtAccountInfo).updatedAt,
    )
}
