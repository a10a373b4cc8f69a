/*
 * Pairs a review dimension with a star count.
 */
package com.cyrovio.schedule.core.data.social

data class ReviewScore(val dimension: ReviewDimension, val stars: Int) {
    /**
     * Inclusive range, so 1 and 5 pass while 0 and 6 fail.
     */
    val valid: Boolean get() = stars in 1..5
}
