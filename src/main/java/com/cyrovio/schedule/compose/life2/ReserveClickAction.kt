/*
 * Holds a reserve callback and a book, so calling this object passes that book's id.
 */
package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.BookItem

private class ReserveClickAction(
    private val onReserve: (String) -> Unit,
    private val book: BookItem,
) : () -> Unit {
    override fun invoke() {
        onReserve(book.id)
    }
}
