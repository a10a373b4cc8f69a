/*
 * Answers dining-hall queries from in-memory lists of halls, windows, daily menus and queue
 * snapshots. Menus and queue snapshots point to windows by window id, and windows point to halls
 * by hall id. Menu lookups use the exact date, or else fall back to the hall's latest earlier
 * date. Only queue snapshots change after construction, through updateQueue. insightOf and
 * isWindowServing combine the menu, window, hall and queue lookups.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate

class DiningService(
    halls: List<DiningHall> = emptyList(),
    windows: List<DiningWindow> = emptyList(),
    menus: List<DailyMenu> = emptyList(),
    queues: List<QueueSnapshot> = emptyList()
) {
    /**
     * toMutableList makes new lists, so updateQueue never changes the caller's lists.
     */
    private val hallList = halls.toMutableList()
    private val windowList = windows.toMutableList()
    private val menuList = menus.toMutableList()
    private val queueList = queues.toMutableList()

    fun halls(): List<DiningHall> = hallList

    fun windowsOf(hallId: String): List<DiningWindow> {
        return windowList.filter { it.hallId == hallId }
    }

    fun window(windowId: String): DiningWindow? {
        return windowList.firstOrNull { it.id == windowId }
    }

    fun hall(hallId: String): DiningHall? {
        return hallList.firstOrNull { it.id == hallId }
    }

    /**
     * 返回某食堂「实际有菜单」的日期菜单。精确命中优先，否则沿用「该食堂不晚于当前日期的
     * 最近一次菜单」。当天及之前都没有则返回空列表。
     */
    fun menuOf(hallId: String, date: LocalDate): List<DailyMenu> {
        val exact = menuList.filter { it.hallId == hallId && it.date == date }
        if (exact.isNotEmpty()) return exact
        // Fallback example: a hall has menus dated Monday and Wednesday. Asking for Thursday
        // returns the Wednesday menus, and asking for a date before Monday returns an empty list.
        val latest = menuList
            .filter { it.hallId == hallId && it.date <= date }
            .maxByOrNull { it.date }
            ?: return emptyList()
        // Filtering again returns every menu on that latest date, not just the single one
        // maxByOrNull picked.
        return menuList.filter { it.hallId == hallId && it.date == latest.date }
    }

    /** 取某食堂当前生效菜单日期（拿不到返回 null）。 */
    fun menuDateOf(hallId: String, date: LocalDate): LocalDate? {
        // This needs no separate exact-match step because the <= test already includes the asked
        // date.
        return menuList
            .filter { it.hallId == hallId && it.date <= date }
            .maxByOrNull { it.date }
            ?.date
    }

    fun searchDishes(
        keyword: String = "",
        category: DiningCategory? = null,
        maxPriceCents: Long? = null,
        vegetarianOnly: Boolean = false,
        hallId: String? = null
    ): List<MenuDish> {
        val normalized = keyword.trim()
        // An unknown hallId gives an empty window set, so the search returns nothing.
        val allowedWindows = if (hallId == null) windowList.map { it.id }.toSet() else {
            windowList.filter { it.hallId == hallId }.map { it.id }.toSet()
        }
        // Dishes come from menus of every date. A dish listed in several menus can appear more
        // than once.
        return menuList.flatMap { it.dishes }
            .filter { it.windowId in allowedWindows }
            .filter { dish ->
                normalized.isEmpty() ||
                    dish.name.contains(normalized, ignoreCase = true) ||
                    dish.tags.any { tag -> tag.contains(normalized, ignoreCase = true) } ||
                    dish.description.contains(normalized, ignoreCase = true)
            }
            .filter { dish ->
                category == null || dish.categoryOf(windowList) == category
            }
            .filter { maxPriceCents == null || it.priceCents <= maxPriceCents }
            .filter { !vegetarianOnly || it.veggie }
            .sortedBy { it.priceCents }
    }

    fun queues(): List<QueueSnapshot> = queueList

    fun queueOf(windowId: String): QueueSnapshot? {
        return queueList.firstOrNull { it.windowId == windowId }
    }

    fun shortestQueue(hallId: String): QueueSnapshot? {
        // Keeps only snapshots whose window belongs to the hall. If two wait times tie,
        // minByOrNull returns the first snapshot in list order.
        return queueList
            .filter { snapshot -> windowList.any { it.id == snapshot.windowId && it.hallId == hallId } }
            .minByOrNull { it.waitMinutes }
    }

    fun hallsByWait(): List<DiningHall> {
        // A hall with no queue snapshot sorts last because it gets Int.MAX_VALUE.
        return hallList.sortedBy { shortestQueue(it.id)?.waitMinutes ?: Int.MAX_VALUE }
    }

    fun queueLevelOf(windowId: String): QueueLevel {
        return queueOf(windowId)?.level ?: QueueLevel.NONE
    }

    fun insightOf(hallId: String, date: LocalDate = LocalDate.now()): DiningInsight {
        val dishes = menuOf(hallId, date).flatMap { it.dishes }
        val signatureDishes = windowsOf(hallId)
            .flatMap { it.signatureDishes }
            .distinct()
            .take(4)
        val quickestWindow = shortestQueue(hallId)
        return DiningInsight(
            hallId = hallId,
            dishCount = dishes.size,
            avgPriceCents = if (dishes.isEmpty()) 0L else dishes.sumOf { it.priceCents } / dishes.size,
            cheapestCents = dishes.minOfOrNull { it.priceCents } ?: 0L,
            signatureDishes = signatureDishes,
            shortestQueueWindowId = quickestWindow?.windowId,
            shortestQueueMinutes = quickestWindow?.waitMinutes ?: 0
        )
    }

    fun estimateMeal(dishIds: List<String>, standardCents: Long = 1_500L): MealEstimate {
        // Each dish whose id is in dishIds is kept once for each menu that lists it, even if
        // dishIds repeats the id.
        val dishes = menuList.flatMap { it.dishes }.filter { it.id in dishIds }
        val total = dishes.sumOf { it.priceCents }
        val savings = (standardCents - total).coerceAtLeast(0L)
        // Rounds the savings up to the next multiple of 1000 cents. With the default 1500 and a
        // total of 1200, savings is 300 and the top-up is 1000. A total of 1500 or more gives 0.
        val suggestedTopUp = if (savings == 0L) 0L else ((savings + 999L) / 1_000L) * 1_000L
        return MealEstimate(
            items = dishes,
            totalCents = total,
            suggestedTopUpCents = suggestedTopUp
        )
    }

    fun updateQueue(snapshot: QueueSnapshot) {
        // Works as an upsert keyed by windowId: it replaces the first snapshot for that window, or
        // appends a new one.
        val index = queueList.indexOfFirst { it.windowId == snapshot.windowId }
        if (index >= 0) {
            queueList[index] = snapshot
        } else {
            queueList.add(snapshot)
        }
    }

    /**
     * 该时刻该窗口是否真在营业。叠加「食堂营业时段」与「窗口营业日」两层门控：
     * 食堂不在营业时段内直接视为关门；窗口只在其声明的
     * [DiningWindow.businessDays] 里营业，其余日子关门（未声明营业日则视为每天营业）。
     */
    fun isWindowServing(windowId: String, date: LocalDate, minuteOfDay: Int): Boolean {
        val window = window(windowId) ?: return false
        val hallRef = hall(window.hallId) ?: return false
        // Hall hours are checked first, using minuteOfDay as given. The window's business days are
        // only looked at when the hall is open.
        if (!hallRef.hours.isOpenAt(minuteOfDay)) return false
        if (window.businessDays.isEmpty()) return true
        val zh = weekdayLabel(date)
        // Business-day entries must match the weekdayLabel text for the date; case is ignored.
        return window.businessDays.any { it.equals(zh, ignoreCase = true) }
    }

    /** 今日特色：取该日各食堂菜单里带「招牌/今日/推荐」标签的菜，按菜名去重后返回前 N 道。 */
    fun todaySpecials(date: LocalDate = LocalDate.now(), limit: Int = 6): List<MenuDish> {
        // Only menus dated exactly on the given date count here, with none of menuOf's fallback.
        // distinctBy keeps the first dish with each name.
        return menuList.filter { it.date == date }
            .flatMap { it.dishes }
            .filter { d ->
                d.tags.any {
                    it.contains("招牌", ignoreCase = true) ||
                        it.contains("今日", ignoreCase = true) ||
                        it.contains("推荐", ignoreCase = true)
                }
            }
            .distinctBy { it.name }
            .take(limit)
    }
}

/** dish 通过所属窗口解析分类；孤儿 dish（windowId 对不上）归入未知 */
internal fun MenuDish.categoryOf(windows: List<DiningWindow>): DiningCategory? =
    windows.firstOrNull { it.id == windowId }?.category

/** 日期的中文星期。 */
fun weekdayLabel(date: LocalDate): String =
    when (date.dayOfWeek.value) {
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so 7 goes to the else branch.
        1 -> "周一"
        2 -> "周二"
        3 -> "周三"
        4 -> "周四"
        5 -> "周五"
        6 -> "周六"
        else -> "周日"
    }
