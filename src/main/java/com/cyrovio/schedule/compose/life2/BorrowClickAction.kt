/*
 * Holds a borrow callback and a book, so calling this object passes that book's id.
 */
package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.BookItem

private class BorrowClickAction(
    private val onBorrow: (String) -> Unit,
    private val book: BookItem,
) : () -> Unit {
    override fun invoke() {
        onBorrow(book.id)
    }
}
