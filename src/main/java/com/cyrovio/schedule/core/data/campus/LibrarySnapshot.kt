package com.cyrovio.schedule.core.data.campus

/**
 * 图书馆数据集聚
 */
data class LibrarySnapshot(
    val books: List<BookItem>,
    val loans: List<LoanRecord>,
    val reservations: List<Reservation>,
    val requests: List<PurchaseRequest>
)
