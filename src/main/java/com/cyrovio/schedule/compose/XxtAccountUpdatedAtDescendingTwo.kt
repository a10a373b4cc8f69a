/*
 * Sorts items newest first by updatedAt, after casting each one to XxtApi.XxtAccountInfo.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.XxtApi

class XxtAccountUpdatedAtDescendingTwo<T> : Comparator<T> {
    /**
     * The arguments are given as b, then a, which turns the ascending order into a descending one.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as XxtApi.XxtAccountInfo).updatedAt,
        (a as XxtApi.XxtAccountInfo).updatedAt,
    )
}
