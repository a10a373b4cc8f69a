/*
 * Keeps the library's books, loans, reservations and purchase requests in four private mutable
 * lists copied from the constructor arguments. Every change swaps a record for a `copy` at the
 * same index. Borrowing takes a copy from `availableCopies` and adds a loan. Returning puts the
 * copy back, marks the first WAITING reservation for that book AVAILABLE and renumbers the rest of
 * its queue. Reads such as loan state, overdue days and fines are worked out from the lists and a
 * supplied `today`, so they can be checked with a fixed date.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 图书馆业务服务
 *
 * 在内存中维护馆藏、借阅记录、预约队列与采购申请。借阅、续借、归还与预约操作通过 [LoanActionResult] 返回结果。
 */
class LibraryService(
    books: List<BookItem> = emptyList(),
    loans: List<LoanRecord> = emptyList(),
    reservations: List<Reservation> = emptyList(),
    requests: List<PurchaseRequest> = emptyList()
) {
    /**
     * Each list is a copy of its constructor argument, so changes here never reach the caller's
     * list.
     */
    private val bookList: MutableList<BookItem> = books.toMutableList()
    private val loanList: MutableList<LoanRecord> = loans.toMutableList()
    private val reservationList: MutableList<Reservation> = reservations.toMutableList()
    private val requestList: MutableList<PurchaseRequest> = requests.toMutableList()

    /** 单次借阅最大续借次数 */
    val maxRenewTimes: Int = 2

    /** 默认借期天数 */
    val defaultLoanDays: Int = 30

    /** 临近应还提醒阈值天数 */
    val dueSoonDays: Int = 3

    /**
     * Hands out the live backing list rather than a copy, so later borrow and return updates show
     * through it.
     */
    fun books(): List<BookItem> = bookList

    fun book(bookId: String): BookItem? = bookList.firstOrNull { it.id == bookId }

    /** 全文检索：匹配 书名/作者/出版社/标签，并按分类与是否可借过滤 */
    fun search(
        keyword: String = "",
        category: BookCategory? = null,
        onlyAvailable: Boolean = false
    ): List<BookItem> {
        val trimmed = keyword.trim()
        return bookList
            .filter {
                // A blank or empty keyword trims to empty and keeps every book. Matching results
                // are sorted by `hot`, then by `rating`, both descending.
                trimmed.isEmpty() ||
                    it.title.contains(trimmed, ignoreCase = true) ||
                    it.author.contains(trimmed, ignoreCase = true) ||
                    it.publisher.contains(trimmed, ignoreCase = true) ||
                    it.tags.any { tag -> tag.contains(trimmed, ignoreCase = true) }
            }
            .filter { category == null || it.category == category }
            .filter { !onlyAvailable || it.borrowable }
            .sortedWith(compareByDescending<BookItem> { it.hot }.thenByDescending { it.rating })
    }

    /** 借阅一本书；返回成功/失败 */
    fun borrow(bookId: String, today: LocalDate = LocalDate.now()): LoanActionResult {
        val index = bookList.indexOfFirst { it.id == bookId }
        if (index < 0) return LoanActionResult(false, "未找到该书")
        val book = bookList[index]
        if (!book.borrowable) return LoanActionResult(false, "该书暂无可借副本")
        // The check looks only at `bookId`, so a second open loan of the same book is refused
        // until the first one has `returnedAt` set.
        val duplicate = loanList.any { it.bookId == bookId && it.returnedAt == null }
        if (duplicate) return LoanActionResult(false, "你已经借阅了这本书")
        // `BookItem` is replaced by a copy with one fewer available copy. `returnBook` adds the
        // copy back.
        bookList[index] = book.copy(availableCopies = book.availableCopies - 1)
        // The id comes from the list size plus one, so with 3 records the new one is "loan-4".
        // Nothing in this class removes a loan.
        val loan = LoanRecord(
            id = "loan-${loanList.size + 1}",
            bookId = book.id,
            bookTitle = book.title,
            borrowedAt = today,
            dueAt = today.plusDays(defaultLoanDays.toLong())
        )
        loanList.add(loan)
        return LoanActionResult(true, "借阅成功，应还日期 ${loan.dueAt}", loan, bookList[index])
    }

    /** 续借；返回成功/失败 */
    fun renew(loanId: String, today: LocalDate = LocalDate.now()): LoanActionResult {
        val index = loanList.indexOfFirst { it.id == loanId }
        if (index < 0) return LoanActionResult(false, "未找到借阅记录")
        val loan = loanList[index]
        if (loan.returnedAt != null) return LoanActionResult(false, "该记录已归还，无法续借")
        // The checks run in a fixed order: already returned, renew limit, renewable flag, then
        // waiting queue. The first failing check sets the message.
        if (loan.renewCount >= maxRenewTimes) return LoanActionResult(false, "续借次数已用完")
        if (!loan.renewable) return LoanActionResult(false, "该书不支持续借")
        // Any WAITING reservation for the same book blocks renewal, so that book goes back to the
        // queue.
        val waiting = reservationList.count {
            it.bookId == loan.bookId && it.state == ReservationState.WAITING
        }
        if (waiting > 0) return LoanActionResult(false, "已有 $waiting 位同学排队预约，暂不能续借")
        // The extension counts from the old due date, not from today. A loan due in 5 days becomes
        // due in 35 days.
        val newDue = loan.dueAt.plusDays(defaultLoanDays.toLong())
        val newLoan = loan.copy(dueAt = newDue, renewCount = loan.renewCount + 1)
        loanList[index] = newLoan
        return LoanActionResult(true, "续借成功，新应还日期 ${newLoan.dueAt}", newLoan, book(loan.bookId))
    }

    /** 归还 */
    fun returnBook(loanId: String, today: LocalDate = LocalDate.now()): LoanActionResult {
        val index = loanList.indexOfFirst { it.id == loanId }
        if (index < 0) return LoanActionResult(false, "未找到借阅记录")
        val loan = loanList[index]
        if (loan.returnedAt != null) return LoanActionResult(false, "该记录已归还")
        // The record is kept and stamped with the return date. `overdueDays` and `loanState` rely
        // on this.
        loanList[index] = loan.copy(returnedAt = today)
        val bookIndex = bookList.indexOfFirst { it.id == loan.bookId }
        if (bookIndex >= 0) {
            val book = bookList[bookIndex]
            bookList[bookIndex] = book.copy(
                availableCopies = (book.availableCopies + 1).coerceAtMost(book.totalCopies)
            )
        }
        // Runs after the copy count is updated, so the next person in the queue is marked
        // AVAILABLE against the new stock.
        promoteNextReservation(loan.bookId)
        return LoanActionResult(true, "归还成功", loanList[index], book(loan.bookId))
    }

    /** 预约一本书；若已排在队列返回失败 */
    fun reserve(bookId: String, today: LocalDate = LocalDate.now()): LoanActionResult {
        val book = book(bookId) ?: return LoanActionResult(false, "未找到该书")
        // Reservations are allowed only while the book can't be borrowed.
        if (book.borrowable) return LoanActionResult(false, "该书当前可借，无需预约")
        val existing = reservationList.any {
            it.bookId == bookId && it.state == ReservationState.WAITING
        }
        if (existing) return LoanActionResult(false, "你已在该书的预约队列中")
        val nextPosition = reservationList.count { it.bookId == bookId && it.state == ReservationState.WAITING } + 1
        // Each reservation expires 3 days after it is made.
        val reservation = Reservation(
            id = "rsv-${reservationList.size + 1}",
            bookId = bookId,
            bookTitle = book.title,
            createdAt = today,
            expiresAt = today.plusDays(3),
            queuePosition = nextPosition
        )
        reservationList.add(reservation)
        return LoanActionResult(true, "预约成功，当前排位第 $nextPosition 位", book = book)
    }

    /** 取消预约 */
    fun cancelReservation(reservationId: String): Boolean {
        val index = reservationList.indexOfFirst { it.id == reservationId }
        if (index < 0) return false
        val res = reservationList[index]
        if (res.state != ReservationState.WAITING) return false
        // Cancelling keeps the record, and renumbering then closes the gap. With positions 1, 2
        // and 3, cancelling 2 moves 3 to 2.
        reservationList[index] = res.copy(state = ReservationState.CANCELLED)
        reindexQueue(res.bookId)
        return true
    }

    /**
     * Reservations for all books are returned together, sorted only by queue position.
     */
    fun reservations(): List<Reservation> = reservationList.sortedBy { it.queuePosition }

    /** 排队人数 */
    fun waitlistCount(bookId: String): Int =
        reservationList.count { it.bookId == bookId && it.state == ReservationState.WAITING }

    /** 缺书推荐采购 */
    fun requestPurchase(title: String, author: String, isbn: String = "", reason: String = "", today: LocalDate = LocalDate.now()): PurchaseRequest {
        val existing = requestList.firstOrNull {
            // A SUBMITTED or ACCEPTED request whose title matches, ignoring case, is returned
            // unchanged instead of adding a duplicate.
            it.title.equals(title, ignoreCase = true) && it.state in setOf(PurchaseState.SUBMITTED, PurchaseState.ACCEPTED)
        }
        if (existing != null) return existing
        val request = PurchaseRequest(
            id = "req-${requestList.size + 1}",
            title = title,
            author = author,
            isbn = isbn,
            reason = reason,
            submittedAt = today
        )
        requestList.add(request)
        return request
    }

    /**
     * Newest requests come first.
     */
    fun purchaseRequests(): List<PurchaseRequest> = requestList.sortedByDescending { it.submittedAt }

    /** 全部借阅记录：未归还在前，再按应还日期升序 */
    fun loans(): List<LoanRecord> = loanList.sortedWith(
        compareByDescending<LoanRecord> { it.returnedAt == null }
            .thenBy { it.dueAt }
    )

    /**
     * Keeps the order of `loans()`, which is open loans by due date.
     */
    fun activeLoans(): List<LoanRecord> = loans().filter { it.returnedAt == null }

    /** 借阅单条状态 */
    fun loanState(loan: LoanRecord, today: LocalDate = LocalDate.now()): LoanState {
        if (loan.returnedAt != null) return LoanState.RETURNED
        return when {
            // `between(today, dueAt)` is negative once the due date is past. If the loan is due on
            // day 10, then day 12 gives -2, which is OVERDUE. Day 8 gives 2, which is at most
            // `dueSoonDays` and so DUE_SOON. Day 10 itself gives 0, which is also DUE_SOON.
            ChronoUnit.DAYS.between(today, loan.dueAt) < 0 -> LoanState.OVERDUE
            ChronoUnit.DAYS.between(today, loan.dueAt) <= dueSoonDays -> LoanState.DUE_SOON
            else -> LoanState.ON_LOAN
        }
    }

    /** 计算逾期天数；已归还的按归还日期计算 */
    fun overdueDays(loan: LoanRecord, today: LocalDate = LocalDate.now()): Long {
        // A returned loan counts from the due date to the return date, and an early return gives
        // 0. Due on day 10 and returned on day 14 gives 4 days.
        if (loan.returnedAt != null) return ChronoUnit.DAYS.between(loan.dueAt, loan.returnedAt).coerceAtLeast(0)
        return ChronoUnit.DAYS.between(loan.dueAt, today).coerceAtLeast(0)
    }

    /** 单笔罚金（分） */
    fun fineCents(loan: LoanRecord, today: LocalDate = LocalDate.now()): Long =
        overdueDays(loan, today) * loan.fineCentsPerDay

    /** 逾期未还的借阅 */
    fun overdueLoans(today: LocalDate = LocalDate.now()): List<LoanRecord> =
        activeLoans().filter { loanState(it, today) == LoanState.OVERDUE }

    /** 当前累计待缴罚金（分） */
    fun pendingFineCents(today: LocalDate = LocalDate.now()): Long =
        overdueLoans(today).sumOf { fineCents(it, today) }

    /** 当前热门图书 Top N */
    fun hotBooks(limit: Int = 5): List<BookItem> =
        bookList.sortedByDescending { it.borrowedRatio }.take(limit)

    /**
     * The book list is copied with `toList`. The other three values come from sorting, which
     * already gives new lists.
     */
    fun snapshot(today: LocalDate = LocalDate.now()): LibrarySnapshot = LibrarySnapshot(
        books = bookList.toList(),
        loans = loans(),
        reservations = reservations(),
        requests = purchaseRequests()
    )

    /**
     * Picks the WAITING reservation with the lowest position, marks it AVAILABLE, then renumbers
     * those still waiting.
     */
    private fun promoteNextReservation(bookId: String) {
        val next = reservationList
            .filter { it.bookId == bookId && it.state == ReservationState.WAITING }
            .sortedBy { it.queuePosition }
            .firstOrNull()
        if (next != null) {
            // `next` comes from a filtered copy, so its index in the real list has to be found
            // again by id.
            val index = reservationList.indexOfFirst { it.id == next.id }
            reservationList[index] = next.copy(state = ReservationState.AVAILABLE)
            reindexQueue(bookId)
        }
    }

    /**
     * Renumbers WAITING reservations for the book as 1, 2, 3 and so on, in their current order.
     * CANCELLED and AVAILABLE entries keep their old positions.
     */
    private fun reindexQueue(bookId: String) {
        reservationList
            .filter { it.bookId == bookId && it.state == ReservationState.WAITING }
            .sortedBy { it.queuePosition }
            .forEachIndexed { index, reservation ->
                val pos = index + 1
                // Each entry is found by id, because the list being looped over is a sorted copy.
                val idx = reservationList.indexOfFirst { it.id == reservation.id }
                if (idx >= 0) reservationList[idx] = reservationList[idx].copy(queuePosition = pos)
            }
    }
}
