/*
 * Renders the campus dining screen as one scrolling list: a hall picker and summary header, the
 * selected hall's windows with queue status, that hall's menus grouped by window, and a dish
 * search over the full dish list. The caller supplies the data, partly as lambdas keyed by hall
 * id. Four pieces of local state drive the screen: the selected hall index, the search text, the
 * vegetarian toggle and the short-queue toggle. The selected index picks the current hall id,
 * which selects the windows, menus and insight. Queue snapshots are indexed by window id, and the
 * two filters derive the visible window and dish lists that `DiningWindowCard` and `MenuDishRow`
 * render.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.DailyMenu
import com.cyrovio.schedule.core.data.campus.DiningHall
import com.cyrovio.schedule.core.data.campus.DiningInsight
import com.cyrovio.schedule.core.data.campus.DiningWindow
import com.cyrovio.schedule.core.data.campus.MenuDish
import com.cyrovio.schedule.core.data.campus.QueueLevel
import com.cyrovio.schedule.core.data.campus.QueueSnapshot

/**
 * Hall-scoped data is pulled on demand through `windowsOfHall`, `menusOfHall` and `insightOfHall`,
 * while `queues` and `allDishes` are whole lists. So the dish search is not limited to the
 * selected hall. The lambdas are also `remember` keys, so a caller that passes a new lambda
 * instance on each recomposition causes the derived lists to be recomputed each time.
 */
@Composable
fun CampusDiningScreen(
    halls: List<DiningHall>,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    windowsOfHall: (hallId: String) -> List<DiningWindow> = { emptyList() },
    menusOfHall: (hallId: String) -> List<DailyMenu> = { emptyList() },
    insightOfHall: (hallId: String) -> DiningInsight? = { null },
    queues: List<QueueSnapshot> = emptyList(),
    allDishes: List<MenuDish> = emptyList(),
    onRefreshQueue: () -> Unit = {},
    onOpenHall: (DiningHall) -> Unit = {},
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    menuDateLabel: String = "",
) {
    // The selection is stored as a position in `halls`, not as a hall id. If the list changes
    // order, the same index can point to a different hall. All four state values use plain
    // `remember`, so they reset when the screen leaves composition.
    var selectedIndex by remember { mutableIntStateOf(0) }
    var searchText by remember { mutableStateOf("") }
    var veggieOnly by remember { mutableStateOf(false) }
    var shortQueueOnly by remember { mutableStateOf(false) }

    // `getOrNull` turns an out-of-range index into null. For example, with 2 halls and
    // `selectedIndex` 3, `currentHall` is null, so windows and menus become empty and the insight
    // is null.
    val currentHall = halls.getOrNull(selectedIndex)
    val currentHallId = currentHall?.id

    // 随当前食堂 id 与对应数据源变化重算
    val windows = remember(currentHallId, windowsOfHall) { currentHallId?.let(windowsOfHall).orEmpty() }
    // Recomputed only when the hall id or the menu lambda changes. A null hall id yields an empty
    // list, so the lambda is never called with a missing id.
    val menus = remember(currentHallId, menusOfHall) { currentHallId?.let(menusOfHall).orEmpty() }
    // Stays null both when no hall is selected and when the lambda has no insight, and either case
    // hides the summary header.
    val insight = remember(currentHallId, insightOfHall) { currentHallId?.let(insightOfHall) }
    // `associateBy` keeps the last snapshot for each window id, so a later duplicate replaces an
    // earlier one for that window.
    val queueByWindow = remember(queues) { queues.associateBy(QueueSnapshot::windowId) }

    // Keyed on the toggle and the snapshot map, so a queue refresh that delivers a new `queues`
    // list re-filters the windows without any user action.
    val visibleWindows = remember(windows, shortQueueOnly, queueByWindow) {
        if (shortQueueOnly) {
            // A window without a snapshot counts as 0 minutes and is therefore kept. With
            // snapshots of 5 and 6 minutes, the 5-minute window stays and the 6-minute window is
            // dropped.
            windows.filter { (queueByWindow[it.id]?.waitMinutes ?: 0) <= 5 }
        } else {
            windows
        }
    }

    // A dish passes when both conditions hold. The search part accepts a blank query, or a
    // case-insensitive substring match against the name or any tag. The type part passes
    // everything unless `veggieOnly` is set. For example, searching "noodle" with veggie on keeps
    // only vegetarian dishes whose name or a tag contains it.
    val visibleDishes = remember(allDishes, searchText, veggieOnly) {
        allDishes.filter { dish ->
            val matchesSearch = searchText.isBlank() ||
                dish.name.contains(searchText, ignoreCase = true) ||
                dish.tags.any { it.contains(searchText, ignoreCase = true) }
            // When the toggle is off, non-vegetarian dishes are kept too. When it is on, only
            // dishes with `veggie` true remain.
            val matchesType = !veggieOnly || dish.veggie
            matchesSearch && matchesType
        }
    }

    // The subtitle falls back to the fixed "today's menu" text when `menuDateLabel` is blank. The
    // hall count comes from `halls.size`, not from the hall being shown.
    CampusScaffold(
        title = "食堂",
        onBack = onBack,
        modifier = modifier,
        subtitle = "${halls.size} 个食堂 · ${menuDateLabel.ifBlank { "今日菜单" }}",
        actions = {
            CampusActionButton(label = "刷新排队", onClick = onRefreshQueue, tone = CampusButtonTone.Neutral)
        },
    ) {
        // Sections are emitted in a fixed order: state host, windows, menus, dish search, then a
        // bottom spacer. The loading, error and empty flags only wrap the first item, and every
        // later section is emitted whatever those flags are.
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // `isEmpty` depends only on `halls`. A hall list with no windows or dishes
                    // still counts as non-empty here.
                    CampusStateHost(
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                        isEmpty = halls.isEmpty(),
                        loadingText = "正在加载食堂信息…",
                        errorTitle = "食堂数据加载失败",
                        emptyTitle = "暂无食堂数据",
                        emptyDetail = "接入食堂数据源后，这里会列出窗口、菜谱与排队情况。",
                    ) {
                        Column {
                            // 食堂选择胶囊
                            if (halls.isNotEmpty()) {
                                // Chip labels follow the order of `halls`, so the index a chip
                                // reports is the same index `getOrNull` uses above.
                                CampusFilterChips(
                                    labels = halls.map { it.name },
                                    selectedIndex = selectedIndex,
                                    onSelect = { selectedIndex = it },
                                )
                                Spacer(Modifier.height(10.dp))
                            }

                            // 洞察头卡（按当前食堂聚合）
                            if (insight != null) {
                                // With no signature dishes, a placeholder is shown instead of an
                                // empty "signature:" line.
                                val sub = if (insight.signatureDishes.isEmpty()) {
                                    "暂无招牌菜信息"
                                } else {
                                    "招牌：${insight.signatureDishes.joinToString("、")}"
                                }
                                // The title falls back to an empty string when the index no longer
                                // matches a hall. Price metrics are passed in cents to
                                // `yuanLabel`, and the queue metric is shown in minutes as given.
                                CampusStatHead(
                                    eyebrow = "当前食堂",
                                    title = currentHall?.name.orEmpty(),
                                    subtitle = sub,
                                    metrics = listOf(
                                        CampusMetric("在售菜品", insight.dishCount.toString()),
                                        CampusMetric("均价", yuanLabel(insight.avgPriceCents)),
                                        CampusMetric("最低价", yuanLabel(insight.cheapestCents)),
                                        CampusMetric("最短队列", "${insight.shortestQueueMinutes} 分"),
                                    ),
                                )
                                Spacer(Modifier.height(10.dp))
                            }
                        }
                    }
                }
            }

            // ── 窗口列表 ────────────────────────────────────
            item {
                // The count reflects the filtered list, not every window of the hall. The action
                // label appears only while the short-queue filter is on.
                CampusSectionHeader(
                    title = "窗口与排队",
                    count = "共 ${visibleWindows.size} 个窗口",
                    actionLabel = if (shortQueueOnly) "只看排队短" else null,
                    actionTone = DsBadgeKind.Success,
                )
            }
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // The button label and tone flip with the toggle, and each click inverts
                    // `shortQueueOnly`, which re-runs the window filter.
                    CampusActionButton(
                        label = if (shortQueueOnly) "显示全部窗口" else "只看排队 ≤5 分钟",
                        active = shortQueueOnly,
                        tone = if (shortQueueOnly) CampusButtonTone.Success else CampusButtonTone.Neutral,
                        onClick = { shortQueueOnly = !shortQueueOnly },
                    )
                }
            }
            // Keys must be unique within the LazyColumn, so duplicate window ids would conflict.
            // Opening a card passes the current hall rather than the tapped window, and it does
            // nothing when no hall is selected.
            items(
                visibleWindows,
                key = { it.id },
            ) { window ->
                DiningWindowCard(
                    window = window,
                    snapshot = queueByWindow[window.id],
                    onOpen = { currentHall?.let(onOpenHall) },
                )
            }
            // This placeholder shows both when the hall has no windows and when the 5-minute
            // filter removes them all.
            if (visibleWindows.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(DsColor.bgCard)
                            .padding(vertical = 24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(text = "🍽", fontSize = 36.sp)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "暂无窗口数据",
                                style = DsType.body.copy(color = DsColor.textBody),
                            )
                        }
                    }
                }
            }

            // ── 菜谱速览 ────────────────────────────────────
            if (menus.isNotEmpty()) {
                // The header and menu items are added only when the selected hall has at least one
                // menu.
                item {
                    // Sums dishes across every window menu. Menus of 3 and 4 dishes give "7 道菜".
                    val total = menus.sumOf { it.dishes.size }
                    CampusSectionHeader(
                        title = "今日菜谱",
                        count = "$total 道菜",
                        actionLabel = menuDateLabel.takeIf { it.isNotBlank() },
                    )
                }
                // The "menu-" prefix keeps these keys apart from the raw window ids used by the
                // window items, since all keys share one LazyColumn. Two menus with the same
                // `windowId` would still collide.
                items(
                    menus,
                    key = { "menu-${it.windowId}" },
                ) { menu ->
                    CampusCard(
                        onClick = null,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            DsText(
                                text = "窗口 ${menu.windowId}",
                                style = DsType.badge.copy(color = DsColor.textTitle),
                                modifier = Modifier.weight(1f),
                            )
                            DsBadge(
                                text = "${menu.dishes.size} 道",
                                kind = DsBadgeKind.Neutral,
                            )
                        }
                        // The dish-name line and its spacer are skipped for an empty menu, leaving
                        // only the header row with a "0 道" badge.
                        if (menu.dishes.isNotEmpty()) {
                            Spacer(Modifier.height(4.dp))
                            DsText(
                                text = menu.dishes.joinToString("、") { it.name },
                                style = DsType.helper.copy(color = DsColor.textPlaceholder),
                            )
                        }
                    }
                }
            }
            // Always emitted, so the search section keeps its spacing even when the menu section
            // is absent.
            item { Spacer(Modifier.height(4.dp)) }

            // ── 菜品检索 ────────────────────────────────────
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // Each keystroke replaces `searchText`, which re-runs the `visibleDishes`
                    // filter over `allDishes`.
                    CampusSearchField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        placeholder = "搜索菜品，如「面」「招牌」",
                    )
                    Spacer(Modifier.height(8.dp))
                    // Toggles `veggieOnly`, and the label then offers the opposite choice.
                    CampusActionButton(
                        label = if (veggieOnly) "含全部菜品" else "只看素食",
                        active = veggieOnly,
                        tone = if (veggieOnly) CampusButtonTone.Success else CampusButtonTone.Neutral,
                        onClick = { veggieOnly = !veggieOnly },
                    )
                }
            }
            // Dishes are keyed by `id`, so every dish id must be unique in the list.
            items(
                visibleDishes,
                key = { it.id },
            ) { dish ->
                MenuDishRow(dish = dish)
            }
            // Shown when `allDishes` is empty or when the search and veggie filters exclude every
            // dish.
            if (visibleDishes.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(DsColor.bgCard)
                            .padding(vertical = 24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(text = "🥘", fontSize = 36.sp)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "没有符合条件的菜品",
                                style = DsType.body.copy(color = DsColor.textBody),
                            )
                        }
                    }
                }
            }
            // Trailing space after the last item.
            item { Spacer(Modifier.height(16.dp)) }
        }
    }
}

// ── 窗口卡片 ─────────────────────────────────────────────

@Composable
private fun DiningWindowCard(
    window: DiningWindow,
    snapshot: QueueSnapshot?,
    onOpen: () -> Unit,
) {
    // The whole card is a single click target. The left column holds the window details and the
    // right column holds the queue status.
    CampusCard(onClick = onOpen) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(
                        text = window.name,
                        style = DsType.body.copy(
                            color = DsColor.textTitle,
                            fontWeight = FontWeight.W700,
                        ),
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(6.dp))
                    // The badge text comes from the category's `label`.
                    DsBadge(text = window.category.label, kind = DsBadgeKind.Neutral)
                }
                Spacer(Modifier.height(4.dp))
                // Both ends of the price range are cent values formatted through `yuanLabel`.
                DsText(
                    text = "价格 " +
                        "${yuanLabel(window.priceLowCents)} ~ ${yuanLabel(window.priceHighCents)}",
                    style = DsType.helper,
                    maxLines = 1,
                )
                if (window.signatureDishes.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    CampusTagRow(tags = window.signatureDishes)
                }
                // The business-days line is omitted when the list is empty, and a long list is
                // clipped to one line.
                if (window.businessDays.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    DsText(
                        text = "营业日：" + window.businessDays.joinToString("、"),
                        style = DsType.badge.copy(color = DsColor.textPlaceholder),
                        maxLines = 1,
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            Column(horizontalAlignment = Alignment.End) {
                // A missing snapshot is treated as `NONE`, and its label then says there is no
                // queue data instead of showing a wait time.
                val level = snapshot?.level ?: QueueLevel.NONE
                val label = snapshot?.let { "等 ${it.waitMinutes} 分" } ?: "无排队数据"
                DsBadge(
                    text = label,
                    kind = when (level) {
                        // `NONE` and `SHORT` share the success style, so a window without data
                        // looks the same as one with a short queue.
                        QueueLevel.NONE -> DsBadgeKind.Success
                        QueueLevel.SHORT -> DsBadgeKind.Success
                        QueueLevel.MEDIUM -> DsBadgeKind.Warning
                        QueueLevel.LONG -> DsBadgeKind.Error
                    },
                )
                // The "people ahead" line is shown only for a real snapshot with a positive count,
                // so zero is hidden.
                if (snapshot != null && snapshot.dinersAhead > 0) {
                    Spacer(Modifier.height(4.dp))
                    DsText(
                        text = "前方 ${snapshot.dinersAhead} 人",
                        style = DsType.badge.copy(color = DsColor.textPlaceholder),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// ── 菜品行 ───────────────────────────────────────────────

@Composable
private fun MenuDishRow(dish: MenuDish) {
    // Dish name with optional badges on the left, allergens under the name, and the price aligned
    // to the right.
    Row(verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsText(
                    text = dish.name,
                    style = DsType.body.copy(color = DsColor.textBody),
                    maxLines = 1,
                )
                if (dish.veggie) {
                    Spacer(Modifier.width(6.dp))
                    DsBadge(text = "素", kind = DsBadgeKind.Success)
                }
                // Any positive `spicyLevel` shows a warning badge with the raw number. Zero or
                // less hides it.
                if (dish.spicyLevel > 0) {
                    Spacer(Modifier.width(6.dp))
                    DsBadge(text = "辣 ${dish.spicyLevel}", kind = DsBadgeKind.Warning)
                }
            }
            // Allergens are joined on one line and clipped to one line when long.
            if (dish.allergens.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                DsText(
                    text = "过敏原：" + dish.allergens.joinToString("、"),
                    style = DsType.badge.copy(color = DsColor.textPlaceholder),
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The price is a cent value formatted by `yuanLabel`.
        DsText(
            text = yuanLabel(dish.priceCents),
            style = DsType.badge.copy(color = DsColor.textBody),
            maxLines = 1,
        )
    }
}
