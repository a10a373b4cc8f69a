/*
 * Renders the campus library screen as one lazy list, whose rows depend on a locally remembered
 * tab index: the catalogue with search and filters, the user's loans, and reservations plus
 * purchase requests. All data arrives as parameters, and every action is forwarded by id through
 * callbacks, so the screen never changes books, loans or reservations itself. Loan state, overdue
 * days and fines come from the injected functions, which are called again on each recomposition. A
 * separate bottom sheet collects a purchase request, closes itself, and then hands the trimmed
 * fields to onRequestPurchase.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.BookCategory
import com.cyrovio.schedule.core.data.campus.BookItem
import com.cyrovio.schedule.core.data.campus.LoanRecord
import com.cyrovio.schedule.core.data.campus.LoanState
import com.cyrovio.schedule.core.data.campus.PurchaseRequest
import com.cyrovio.schedule.core.data.campus.Reservation
import com.cyrovio.schedule.core.data.campus.ReservationState

/**
 * 图书馆：馆藏 / 我的借阅 / 预约与荐购三个 Tab。
 * 借阅相关能力以回调注入；图书数据由调用方经 [books] 传入。
 */
@Composable
fun CampusLibraryScreen(
    books: List<BookItem>,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    loans: List<LoanRecord> = emptyList(),
    reservations: List<Reservation> = emptyList(),
    requests: List<PurchaseRequest> = emptyList(),
    loanStateOf: (LoanRecord) -> LoanState = { LoanState.ON_LOAN },
    overdueDaysOf: (LoanRecord) -> Long = { 0L },
    fineCentsOf: (LoanRecord) -> Long = { 0L },
    waitlistOf: (BookItem) -> Int = { 0 },
    onBorrow: (bookId: String) -> Unit = {},
    onRenew: (loanId: String) -> Unit = {},
    onReturn: (loanId: String) -> Unit = {},
    onReserve: (bookId: String) -> Unit = {},
    onCancelReservation: (reservationId: String) -> Unit = {},
    onRequestPurchase: (title: String, author: String, reason: String) -> Unit = { _, _, _ -> },
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
) {
    // Valid values are 0, 1 and 2, matching tabLabels; any other value would show only the
    // overview item and the trailing spacer.
    var tab by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    // A value of -1 means no category filter; 0 and up index BookCategory.entries, because
    // categoryLabels puts the "all" label in front.
    var categoryIndex by remember { mutableIntStateOf(-1) }
    var onlyCanBorrow by remember { mutableStateOf(false) }
    var purchaseOpen by remember { mutableStateOf(false) }
    val tabLabels = listOf("馆藏", "我的借阅", "预约与荐购")
    // The order of BookCategory.entries fixes both the chip order and which category a given
    // categoryIndex selects.
    val categoryLabels = listOf("全部") + BookCategory.entries.map { it.label }

    // The list is recomputed only when one of the four keys changes. The query match ignores case
    // and checks title, author or publisher, and a blank query matches every book. The category is
    // compared by label, so categoryIndex 0 reads categoryLabels[1], the first enum entry's label,
    // and categoryIndex 2 reads categoryLabels[3].
    val filteredBooks = remember(books, query, categoryIndex, onlyCanBorrow) {
        books.filter { book ->
            (query.isBlank() || book.title.contains(query, true) || book.author.contains(query, true) ||
                book.publisher.contains(query, true)) &&
                (categoryIndex < 0 || book.category.label == categoryLabels[categoryIndex + 1]) &&
                (!onlyCanBorrow || book.borrowable)
        }
    }

    // Together with the next count, this calls loanStateOf twice per loan on every recomposition;
    // with the default lambda every loan is ON_LOAN, so both counts stay 0.
    val overdueCount = loans.count { loanStateOf(it) == LoanState.OVERDUE }
    val dueSoonCount = loans.count { loanStateOf(it) == LoanState.DUE_SOON }
    // The total is kept in cents and only turned into a yuan label for display when it is above 0.
    val totalFineCents = loans.sumOf { fineCentsOf(it) }

    CampusScaffold(
        title = "图书馆",
        onBack = onBack,
        modifier = modifier,
        subtitle = "馆藏 ${books.size} 种 · 在借 ${loans.count { it.returnedAt == null }} 本",
        badge = {
            when {
                // An overdue badge takes priority over the due-soon badge, and nothing is shown
                // when both counts are 0.
                overdueCount > 0 -> com.cyrovio.schedule.compose.uikit.DsBadge("逾期 $overdueCount", com.cyrovio.schedule.compose.uikit.DsBadgeKind.Error)
                dueSoonCount > 0 -> com.cyrovio.schedule.compose.uikit.DsBadge("即将到期", com.cyrovio.schedule.compose.uikit.DsBadgeKind.Warning)
                else -> Unit
            }
        },
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            // 概览面板：在借 / 逾期 / 欠缴 / 预约 / 荐购
            item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Its content lambda holds the stat head and the tab chips. isEmpty is true
                    // only when both books and loans are empty, so having only reservations or
                    // requests does not count as non-empty data.
                    CampusStateHost(
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                        isEmpty = books.isEmpty() && loans.isEmpty(),
                        loadingText = "正在加载馆藏…",
                        errorTitle = "图书馆数据加载失败",
                        emptyTitle = "暂无馆藏数据",
                        emptyHint = "接入图书馆数据源后，这里会显示可借图书与我的借阅。",
                    ) {
                    Column {
                    // Active loans are those whose returnedAt is null, the same rule the subtitle
                    // uses.
                    CampusStatHead(
                        educationLabel = "我的借阅",
                        educationValue = loans.count { it.returnedAt == null }.toString(),
                        educationUnit = "本",
                        examLabel = if (totalFineCents > 0) "待缴罚金 ${yuanLabel(totalFineCents)}" else "暂无欠费",
                        metrics = listOf(
                            CampusMetric("即将到期", dueSoonCount.toString()),
                            CampusMetric("已逾期", overdueCount.toString()),
                            CampusMetric("预约中", reservations.count { it.state == ReservationState.WAITING }.toString()),
                            CampusMetric("荐购", requests.size.toString()),
                        ),
                    )
                    Spacer(Modifier.height(10.dp))
                    // Picking a chip writes tab, which changes which item blocks the branches
                    // below add to the list.
                    CampusFilterChips(tabLabels, tab, { tab = it })
                    }
                    }
                }
            }

            // Each tab branch adds its own items after the overview item, which always stays
            // first.
            if (tab == 0) {
                item {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        CampusSearchField(
                            query = query, onQueryChange = { query = it },
                            placeholder = "搜索书名、作者或出版社",
                        )
                        Spacer(Modifier.height(10.dp))
                        // 分类芯片首项为「全部」，故索引整体偏移 1
                        CampusFilterChips(categoryLabels, categoryIndex + 1, { categoryIndex = it - 1 })
                        Spacer(Modifier.height(8.dp))
                        CampusActionButton(
                            text = if (onlyCanBorrow) "显示全部馆藏" else "只看可借",
                            onClick = { onlyCanBorrow = !onlyCanBorrow },
                            prominent = onlyCanBorrow,
                            tone = if (onlyCanBorrow) CampusButtonTone.Success else CampusButtonTone.Neutral,
                        )
                    }
                }
                // Keys are book ids, so ids must be unique within filteredBooks, because
                // LazyColumn rejects duplicate keys. isLast is measured against the filtered list,
                // not the full catalogue.
                items(filteredBooks.size, key = { filteredBooks[it].id }) { index ->
                    val book = filteredBooks[index]
                    LibraryBookRow(
                        book = book,
                        waitlist = waitlistOf(book),
                        isLast = index == filteredBooks.lastIndex,
                        onBorrow = { onBorrow(book.id) },
                        onReserve = { onReserve(book.id) },
                    )
                }
                // The same empty state covers both an empty catalogue and filters that exclude
                // every book.
                if (filteredBooks.isEmpty()) {
                    item { CampusEmptyState("暂无可借图书", "换个关键词或分类试试。") }
                }
            }

            if (tab == 1) {
                item { CampusSectionHeader("借阅记录", trailingText = "共 ${loans.size} 条") }
                // Loan ids serve as keys and must be unique; each row calls the three injected
                // loan functions again for its own values.
                items(loans.size, key = { loans[it].id }) { index ->
                    val loan = loans[index]
                    LibraryLoanRow(
                        loan = loan,
                        state = loanStateOf(loan),
                        overdueDays = overdueDaysOf(loan),
                        fineCents = fineCentsOf(loan),
                        isLast = index == loans.lastIndex,
                        onRenew = { onRenew(loan.id) },
                        onReturn = { onReturn(loan.id) },
                    )
                }
                // The loans list is checked here, not the active-loan count, so a history of
                // returned loans still suppresses this empty state.
                if (loans.isEmpty()) {
                    item { CampusEmptyState("暂无借阅", "从「馆藏」Tab 借阅第一本书。") }
                }
            }

            if (tab == 2) {
                item {
                    // The "book ready for pickup" badge appears as soon as any reservation is
                    // AVAILABLE; otherwise the header has no badge.
                    CampusSectionHeader(
                        "预约", trailingText = "共 ${reservations.size} 条",
                        badge = if (reservations.any { it.state == ReservationState.AVAILABLE }) "有书待取" else null,
                        badgeKind = com.cyrovio.schedule.compose.uikit.DsBadgeKind.Success,
                    )
                }
                // Reservation ids are the keys; cancelling only forwards the id, and the list
                // changes only when the caller passes new data.
                items(reservations.size, key = { reservations[it].id }) { index ->
                    val reservation = reservations[index]
                    LibraryReservationRow(
                        reservation = reservation,
                        isLast = index == reservations.lastIndex,
                        onCancel = { onCancelReservation(reservation.id) },
                    )
                }
                if (reservations.isEmpty()) {
                    item { CampusEmptyState("暂无预约", "在「馆藏」找到在借图书后可加入预约队列。") }
                }
                // The purchase section always follows the reservations in this tab, and its submit
                // button shows whether or not any requests exist.
                item {
                    CampusSectionHeader(
                        "荐购申请", trailingText = "共 ${requests.size} 条", badge = "可提交",
                        badgeKind = com.cyrovio.schedule.compose.uikit.DsBadgeKind.Info,
                    )
                }
                item {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        CampusActionButton(
                            text = "提交荐购申请",
                            onClick = { purchaseOpen = true },
                            prominent = true,
                        )
                    }
                }
                // Request ids are the keys; these rows get no callbacks, so existing requests are
                // display-only here.
                items(requests.size, key = { requests[it].id }) { index ->
                    LibraryPurchaseRow(
                        request = requests[index],
                        isLast = index == requests.lastIndex,
                    )
                }
                if (requests.isEmpty()) {
                    item { CampusEmptyState("暂无荐购记录", "没找到想要的书？提交荐购申请推动馆藏补充。") }
                }
            }

            // This bottom spacer is added on every tab.
            item { Spacer(Modifier.height(6.dp)) }
        }
    }

    // The sheet sits outside the scaffold and is composed only while purchaseOpen is true. On
    // submit it closes first and then forwards the fields.
    if (purchaseOpen) {
        CampusPurchaseSheet(
            onDismiss = { purchaseOpen = false },
            onSubmit = { title, author, reason ->
                purchaseOpen = false
                onRequestPurchase(title, author, reason)
            },
        )
    }
}

/**
 * Renders the purchase form, keeping title, author and reason in remembered state. Because the
 * caller drops the sheet from composition when it closes, every new opening starts with empty
 * fields.
 */
@Composable
private fun CampusPurchaseSheet(onDismiss: () -> Unit, onSubmit: (String, String, String) -> Unit) {
    var title by remember { mutableStateOf("") }
    var author by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // visible is fixed to true, so whether the sheet shows is decided only by whether the caller
    // composes it.
    com.cyrovio.schedule.compose.uikit.DsBottomSheet(
        visible = true,
        onDismiss = onDismiss,
        title = "荐购申请",
    ) {
        com.cyrovio.schedule.compose.uikit.DsText("书名", com.cyrovio.schedule.compose.uikit.DsType.sectionHeader, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        CampusTextField(value = title, onValueChange = { title = it }, placeholder = "例如：三体")
        Spacer(Modifier.height(10.dp))
        com.cyrovio.schedule.compose.uikit.DsText("作者", com.cyrovio.schedule.compose.uikit.DsType.sectionHeader, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        CampusTextField(value = author, onValueChange = { author = it }, placeholder = "例如：刘慈欣")
        Spacer(Modifier.height(10.dp))
        com.cyrovio.schedule.compose.uikit.DsText("荐购理由", com.cyrovio.schedule.compose.uikit.DsType.sectionHeader, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        CampusTextField(value = reason, onValueChange = { reason = it }, placeholder = "例如：课程需要")
        Spacer(Modifier.height(16.dp))
        // The button is enabled once the title is not blank, while author and reason may stay
        // empty. Every field is trimmed before submitting, so " Dune " is sent as "Dune".
        CampusActionButton(
            text = "提交申请",
            onClick = { onSubmit(title.trim(), author.trim(), reason.trim()) },
            enabled = title.isNotBlank(),
            prominent = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
    }
}
