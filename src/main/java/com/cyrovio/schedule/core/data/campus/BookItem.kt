/*
 * Catalogue entry for a lendable book, deriving availability and the share of copies lent out from
 * its copy counts.
 */
package com.cyrovio.schedule.core.data.campus

import kotlin.ranges.coerceIn

/** 校园借阅的图书条目。 */
data class BookItem(
    val id: String,
    val title: String,
    val author: String,
    val isbn: String = "",
    val category: BookCategory = BookCategory.OTHER,
    val publisher: String = "",
    val publishYear: Int = 0,
    val totalCopies: Int = 1,
    val availableCopies: Int = 1,
    val shelfLocation: String = "",
    val hot: Boolean = false,
    val rating: Double = 0.0,
    val tags: List<String> = emptyList(),
) {
    val borrowable: Boolean get() = availableCopies > 0
    /**
     * Example: 4 total and 1 available gives 0.75; the result is clamped to 0..1 and is 0 when
     * totalCopies is 0 or less.
     */
    val borrowedRatio: Float get() =
        if (totalCopies <= 0) 0f else ((totalCopies - availableCopies) / totalCopies.toFloat()).coerceIn(0f, 1f)
}
