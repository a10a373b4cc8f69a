/*
 * Turns an AwSnapshot into the RemoteViews for one of five home-screen widget variants. buildViews
 * picks a builder, and every builder follows the same path. It reads the clock and gathers entries
 * through AwRotation, then sizes them with a metrics helper. AwGlass renders a background bitmap
 * whose luminance picks the text colors. The builder then inflates a fixed layout, fills its
 * numbered slots, hides the unused ones and attaches a tap PendingIntent. The object keeps no
 * mutable state: each call reads the clock afresh, and the only shared values are the route and
 * request-code constants at the bottom.
 */
package com.cyrovio.schedule.compose.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.cyrovio.schedule.compose.MainActivity
import com.cyrovio.schedule.compose.R
import com.cyrovio.schedule.core.domain.WidgetContentKind
import com.cyrovio.schedule.core.domain.WidgetEntry
import com.cyrovio.schedule.core.domain.WidgetRotation
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 桌面小部件渲染器：按变体生成 RemoteViews。
 */
internal object AwRenderer {

    /**
     * Entry point: each AwVariant maps to exactly one builder, and the when is exhaustive, so a
     * new variant will not compile until it is given a builder here.
     */
    internal fun buildViews(
        context: Context,
        snapshot: AwSnapshot,
        variant: AwVariant,
        size: AwSize,
    ): RemoteViews = when (variant) {
        AwVariant.TODAY_LARGE -> todayLarge(context, snapshot, size)
        AwVariant.TODAY_SQUARE -> todaySquare(context, snapshot, size)
        AwVariant.TODAY_TOMORROW -> todayTomorrow(context, snapshot, size)
        AwVariant.WEEK -> week(context, snapshot, size)
        AwVariant.ASSISTANT -> assistant(context, snapshot, size)
    }

    /* -------------------------------------------------------------------- *
     *  通用辅助
     * -------------------------------------------------------------------- */

    /** dp → px，使用给定的 density。 */
    private fun px(density: Float, dp: Int): Int = (dp * density).roundToInt()

    /**
     * Fills either a four-row list or a grid of up to eight cells, whichever metrics.useGrid
     * selects. It shows courses, exams and events for the target day, which switches to tomorrow
     * after 22:00.
     */
    private fun todayLarge(context: Context, snapshot: AwSnapshot, size: AwSize): RemoteViews {
        // targetDate and targetDayOffset are read together, so the offset is 1 exactly when the
        // target is tomorrow; awContentRow uses the offset to word times for the right day.
        val today = targetDate()
        val now = LocalTime.now()
        val targetOffset = targetDayOffset()
        val todayCourses = awCoursesForDate(snapshot, today)
        // Entries are built for the target date but against the current time of day, so "now" is
        // compared with the target day's times even when that day is tomorrow.
        val entries = AwRotation.entries(snapshot, today, now)
        // Metrics are sized from the full entry count, before any trimming to visible entries, and
        // compact = false selects the roomier sizing.
        val metrics = awCoursesMetrics(size, compact = false, count = entries.size, fontScale = fontScale(context))
        // The layout's capacity goes in as limit, together with the rotation interval and the wall
        // clock. This lets the visible subset change with time when more entries exist than slots.
        val visibleEntries = AwRotation.visibleEntries(
            entries = entries,
            limit = metrics.maxCourses,
            intervalMillis = snapshot.rotateIntervalMillis,
            nowMillis = System.currentTimeMillis(),
        )

        // The luminance returned with the bitmap drives awPrimary and awSecondary, so the text
        // colors follow how light the rendered glass actually is rather than only the dark flag.
        val (bitmap, luminance) = AwGlass.render(
            context = context,
            size = size,
            dark = snapshot.dark,
            opacityPercent = snapshot.widgetOpacity,
        )
        val primaryColor = awPrimary(luminance)
        val secondaryColor = awSecondary(luminance)
        val density = density(context)

        val views = RemoteViews(context.packageName, R.layout.aw_today_courses)
        applyGlass(views, R.id.aw_tc_root, R.id.aw_tc_bg_image, bitmap, snapshot.dark)
        // Padding is converted from dp to pixels with the screen density; for example, 12 dp at
        // density 2.75 becomes 33 px.
        views.setViewPadding(
            R.id.aw_tc_content,
            px(density, metrics.horizontalPaddingDp),
            px(density, metrics.verticalPaddingDp),
            px(density, metrics.horizontalPaddingDp),
            px(density, metrics.verticalPaddingDp),
        )
        setHeight(views, R.id.aw_tc_header, metrics.headerHeightDp)
        views.setTextViewText(R.id.aw_tc_title, "今日课程 · ${chineseWeekday(today)}")
        views.setTextViewText(R.id.aw_tc_subtitle, weekLabel(snapshot))
        views.setTextColor(R.id.aw_tc_title, primaryColor)
        views.setTextColor(R.id.aw_tc_subtitle, secondaryColor)
        views.setTextColor(R.id.aw_tc_empty, secondaryColor)
        // Each text size is the base size times metrics.textScale with a floor; for example, a
        // textScale of 0.7 gives 15 × 0.7 = 10.5 sp for the title, which is raised to 11 sp.
        size(views, R.id.aw_tc_title, (15f * metrics.textScale).coerceAtLeast(11f))
        size(views, R.id.aw_tc_subtitle, (12f * metrics.textScale).coerceAtLeast(9f))
        size(views, R.id.aw_tc_empty, (13f * metrics.textScale).coerceAtLeast(9.5f))
        views.setViewVisibility(R.id.aw_tc_empty, if (visibleEntries.isEmpty()) View.VISIBLE else View.GONE)
        // The empty text is set only when it is shown. The checks run in order, and the first
        // match wins.
        if (visibleEntries.isEmpty()) {
            views.setTextViewText(
                R.id.aw_tc_empty,
                when {
                    // After 22:00 the target date is tomorrow, so it differs from LocalDate.now(),
                    // and the tomorrow message wins whatever today still holds.
                    today != LocalDate.now() -> "明天没有课"
                    // Reaching this branch means today has courses but none remain visible, so
                    // they are treated as finished.
                    todayCourses.isNotEmpty() -> "今天的课上完了"
                    hasExamOrEvent(snapshot, today) -> "今天的安排已结束"
                    else -> "今天没有课"
                },
            )
        }

        // The layout has fixed slots, four list rows and eight grid cells, and the arrays below
        // map a slot index to its view id. Entries past the last slot are not drawn.
        val rowIds = intArrayOf(R.id.aw_tc_row_1, R.id.aw_tc_row_2, R.id.aw_tc_row_3, R.id.aw_tc_row_4)
        val startIds = intArrayOf(R.id.aw_tc_start_1, R.id.aw_tc_start_2, R.id.aw_tc_start_3, R.id.aw_tc_start_4)
        val endIds = intArrayOf(R.id.aw_tc_end_1, R.id.aw_tc_end_2, R.id.aw_tc_end_3, R.id.aw_tc_end_4)
        val indIds = intArrayOf(R.id.aw_tc_ind_1, R.id.aw_tc_ind_2, R.id.aw_tc_ind_3, R.id.aw_tc_ind_4)
        val nameIds = intArrayOf(R.id.aw_tc_name_1, R.id.aw_tc_name_2, R.id.aw_tc_name_3, R.id.aw_tc_name_4)
        val detailIds = intArrayOf(R.id.aw_tc_detail_1, R.id.aw_tc_detail_2, R.id.aw_tc_detail_3, R.id.aw_tc_detail_4)
        val gridIds = intArrayOf(R.id.aw_tc_grow_1, R.id.aw_tc_grow_2, R.id.aw_tc_grow_3, R.id.aw_tc_grow_4)
        val gridCellIds = intArrayOf(
            R.id.aw_tc_gcell_1, R.id.aw_tc_gcell_2, R.id.aw_tc_gcell_3, R.id.aw_tc_gcell_4,
            R.id.aw_tc_gcell_5, R.id.aw_tc_gcell_6, R.id.aw_tc_gcell_7, R.id.aw_tc_gcell_8,
        )
        val gridIndIds = intArrayOf(
            R.id.aw_tc_gind_1, R.id.aw_tc_gind_2, R.id.aw_tc_gind_3, R.id.aw_tc_gind_4,
            R.id.aw_tc_gind_5, R.id.aw_tc_gind_6, R.id.aw_tc_gind_7, R.id.aw_tc_gind_8,
        )
        val gridNameIds = intArrayOf(
            R.id.aw_tc_gname_1, R.id.aw_tc_gname_2, R.id.aw_tc_gname_3, R.id.aw_tc_gname_4,
            R.id.aw_tc_gname_5, R.id.aw_tc_gname_6, R.id.aw_tc_gname_7, R.id.aw_tc_gname_8,
        )
        val gridDetailIds = intArrayOf(
            R.id.aw_tc_gdetail_1, R.id.aw_tc_gdetail_2, R.id.aw_tc_gdetail_3, R.id.aw_tc_gdetail_4,
            R.id.aw_tc_gdetail_5, R.id.aw_tc_gdetail_6, R.id.aw_tc_gdetail_7, R.id.aw_tc_gdetail_8,
        )
        // List and grid are mutually exclusive: one container is shown and the other is removed
        // from layout.
        views.setViewVisibility(R.id.aw_tc_list, if (metrics.useGrid) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.aw_tc_grid, if (metrics.useGrid) View.VISIBLE else View.GONE)
        if (metrics.useGrid) {
            rowIds.forEach { views.setViewVisibility(it, View.GONE) }
            // Columns are ceil(n / 2) for n visible entries; for example, 5 entries give 3
            // columns, 1 gives 1 and 0 gives 0.
            val columns = (visibleEntries.size + 1) / 2
            gridIds.forEachIndexed { index, id ->
                views.setViewVisibility(id, if (index < columns) View.VISIBLE else View.GONE)
            }
            // Cell index i takes visible entry i, and every cell gets the row height, including
            // empty cells that only hold space.
            gridCellIds.forEachIndexed { index, id ->
                val entry = visibleEntries.getOrNull(index)
                setHeight(views, id, metrics.rowHeightDp)
                if (entry == null) {
                    // INVISIBLE rather than GONE keeps an empty cell's space, so a half-filled
                    // column keeps the same geometry as a full one.
                    views.setViewVisibility(id, View.INVISIBLE)
                    return@forEachIndexed
                }
                // Grid cells use compact rows, which have no start and end time texts; only the
                // name, detail and indicator are filled.
                val row = awContentRow(snapshot, entry, now, compact = true, dayOffset = targetOffset)
                views.setViewVisibility(id, View.VISIBLE)
                setRadius(views, id, metrics.rowCornerRadiusDp)
                // The indicator view is tinted with the entry's color through setColorFilter,
                // invoked by name on the remote view.
                views.setInt(gridIndIds[index], "setColorFilter", row.color)
                setHeight(views, gridIndIds[index], metrics.indicatorHeightDp)
                views.setTextViewText(gridNameIds[index], row.title)
                views.setTextViewText(gridDetailIds[index], row.detail)
                size(views, gridNameIds[index], (13f * metrics.textScale).coerceAtLeast(9.5f))
                size(views, gridDetailIds[index], (10f * metrics.textScale).coerceAtLeast(7.5f))
                views.setTextColor(gridNameIds[index], primaryColor)
                views.setTextColor(gridDetailIds[index], secondaryColor)
            }
            } else {
                // List mode removes every grid column. List rows without an entry are GONE, so the
                // list shrinks to its content.
                gridIds.forEach { views.setViewVisibility(it, View.GONE) }
                rowIds.forEachIndexed { index, id ->
                val entry = visibleEntries.getOrNull(index)
                views.setViewVisibility(id, if (entry == null) View.GONE else View.VISIBLE)
                if (entry == null) return@forEachIndexed
                val row = awContentRow(snapshot, entry, now, compact = false, dayOffset = targetOffset)
                setHeight(views, id, metrics.rowHeightDp)
                setRadius(views, id, metrics.rowCornerRadiusDp)
                views.setTextViewText(startIds[index], row.startText)
                views.setTextViewText(endIds[index], row.endText)
                views.setTextViewText(nameIds[index], row.title)
                views.setTextViewText(detailIds[index], row.detail)
                size(views, startIds[index], (12f * metrics.textScale).coerceAtLeast(8.5f))
                size(views, endIds[index], (9f * metrics.textScale).coerceAtLeast(7f))
                size(views, nameIds[index], (14f * metrics.textScale).coerceAtLeast(10f))
                size(views, detailIds[index], (10f * metrics.textScale).coerceAtLeast(7.5f))
                setHeight(views, indIds[index], metrics.indicatorHeightDp)
                views.setInt(indIds[index], "setColorFilter", row.color)
                views.setTextColor(startIds[index], primaryColor)
                views.setTextColor(endIds[index], secondaryColor)
                views.setTextColor(nameIds[index], primaryColor)
                views.setTextColor(detailIds[index], secondaryColor)
            }
        }

        // Tapping anywhere on the widget opens the app on the today route.
        views.setOnClickPendingIntent(R.id.aw_tc_root, openApp(context, ROUTE_TODAY))
        return views
    }

    /**
     * Square variant: compact metrics and only two row slots; otherwise it follows the same date
     * rule and empty-message order as todayLarge.
     */
    private fun todaySquare(context: Context, snapshot: AwSnapshot, size: AwSize): RemoteViews {
        val today = targetDate()
        val now = LocalTime.now()
        val targetOffset = targetDayOffset()
        val todayCourses = awCoursesForDate(snapshot, today)
        val entries = AwRotation.entries(snapshot, today, now)
        val metrics = awCoursesMetrics(size, compact = true, count = entries.size, fontScale = fontScale(context))
        val visibleEntries = AwRotation.visibleEntries(
            entries = entries,
            limit = metrics.maxCourses,
            intervalMillis = snapshot.rotateIntervalMillis,
            nowMillis = System.currentTimeMillis(),
        )

        val (bitmap, luminance) = AwGlass.render(
            context = context,
            size = size,
            dark = snapshot.dark,
            opacityPercent = snapshot.widgetOpacity,
        )
        val primaryColor = awPrimary(luminance)
        val secondaryColor = awSecondary(luminance)
        val density = density(context)

        val views = RemoteViews(context.packageName, R.layout.aw_today_square)
        applyGlass(views, R.id.aw_sq_root, R.id.aw_sq_bg_image, bitmap, snapshot.dark)
        views.setViewPadding(
            R.id.aw_sq_content,
            px(density, metrics.horizontalPaddingDp),
            px(density, metrics.verticalPaddingDp),
            px(density, metrics.horizontalPaddingDp),
            px(density, metrics.verticalPaddingDp),
        )
        setHeight(views, R.id.aw_sq_header, metrics.headerHeightDp)
        views.setTextViewText(R.id.aw_sq_title, "今日课程")
        views.setTextViewText(R.id.aw_sq_subtitle, weekLabel(snapshot))
        views.setTextColor(R.id.aw_sq_title, primaryColor)
        views.setTextColor(R.id.aw_sq_subtitle, secondaryColor)
        views.setTextColor(R.id.aw_sq_empty, secondaryColor)
        size(views, R.id.aw_sq_title, (15f * metrics.textScale).coerceAtLeast(11f))
        size(views, R.id.aw_sq_subtitle, (11f * metrics.textScale).coerceAtLeast(8.5f))
        size(views, R.id.aw_sq_empty, (12f * metrics.textScale).coerceAtLeast(9f))
        views.setViewVisibility(R.id.aw_sq_empty, if (visibleEntries.isEmpty()) View.VISIBLE else View.GONE)
        if (visibleEntries.isEmpty()) {
            views.setTextViewText(
                R.id.aw_sq_empty,
                when {
                    today != LocalDate.now() -> "明天没有课"
                    todayCourses.isNotEmpty() -> "今天的课上完了"
                    hasExamOrEvent(snapshot, today) -> "今天的安排已结束"
                    else -> "今天没有课"
                },
            )
        }

        // Only two slots exist here, so at most two entries are shown even if metrics.maxCourses
        // is larger.
        val rowIds = intArrayOf(R.id.aw_sq_row_1, R.id.aw_sq_row_2)
        val indIds = intArrayOf(R.id.aw_sq_ind_1, R.id.aw_sq_ind_2)
        val nameIds = intArrayOf(R.id.aw_sq_name_1, R.id.aw_sq_name_2)
        val detailIds = intArrayOf(R.id.aw_sq_detail_1, R.id.aw_sq_detail_2)
        rowIds.forEachIndexed { index, id ->
            val entry = visibleEntries.getOrNull(index)
            views.setViewVisibility(id, if (entry == null) View.GONE else View.VISIBLE)
            if (entry == null) return@forEachIndexed
            // Rows use the compact form, so only the title, detail and indicator color are filled.
            val row = awContentRow(snapshot, entry, now, compact = true, dayOffset = targetOffset)
            setHeight(views, id, metrics.rowHeightDp)
            setRadius(views, id, metrics.rowCornerRadiusDp)
            setHeight(views, indIds[index], metrics.indicatorHeightDp)
            views.setInt(indIds[index], "setColorFilter", row.color)
            views.setTextViewText(nameIds[index], row.title)
            views.setTextViewText(detailIds[index], row.detail)
            size(views, nameIds[index], (13f * metrics.textScale).coerceAtLeast(9.5f))
            size(views, detailIds[index], (10f * metrics.textScale).coerceAtLeast(7.5f))
            views.setTextColor(nameIds[index], primaryColor)
            views.setTextColor(detailIds[index], secondaryColor)
        }

        views.setOnClickPendingIntent(R.id.aw_sq_root, openApp(context, ROUTE_TODAY))
        return views
    }

    /**
     * Shows today and tomorrow side by side. It uses LocalDate.now() rather than targetDate, so
     * there is no 22:00 shift, and tomorrow is always today plus one day.
     */
    private fun todayTomorrow(context: Context, snapshot: AwSnapshot, size: AwSize): RemoteViews {
        val today = LocalDate.now()
        val now = LocalTime.now()
        val dates = listOf(today, today.plusDays(1))
        val metrics = awTodayTomorrowMetrics(size, fontScale(context))
        val todayCourses = awCoursesForDate(snapshot, today)
        // The keys "today" and "tomorrow" also serve as the dayKey that fillDay splices into view
        // id names, so they must match the layout's id naming.
        val entriesByDay = mapOf(
            "today" to AwRotation.entries(snapshot, today, now),
            "tomorrow" to AwRotation.entries(snapshot, dates[1], now),
        )
        // One timestamp feeds both columns, so their rotation is evaluated at the same instant.
        val nowMillis = System.currentTimeMillis()
        val visibleByDay = mapOf(
            "today" to AwRotation.visibleEntries(
                entries = entriesByDay.getValue("today"),
                limit = metrics.maxCoursesPerDay,
                intervalMillis = snapshot.rotateIntervalMillis,
                nowMillis = nowMillis,
            ),
            "tomorrow" to AwRotation.visibleEntries(
                entries = entriesByDay.getValue("tomorrow"),
                limit = metrics.maxCoursesPerDay,
                intervalMillis = snapshot.rotateIntervalMillis,
                nowMillis = nowMillis,
            ),
        )

        val (bitmap, luminance) = AwGlass.render(
            context = context,
            size = size,
            dark = snapshot.dark,
            opacityPercent = snapshot.widgetOpacity,
        )
        val primaryColor = awPrimary(luminance)
        val secondaryColor = awSecondary(luminance)
        val density = density(context)

        val views = RemoteViews(context.packageName, R.layout.aw_today_tomorrow)
        applyGlass(views, R.id.aw_tt_root, R.id.aw_tt_bg_image, bitmap, snapshot.dark)
        views.setViewPadding(
            R.id.aw_tt_content,
            px(density, metrics.horizontalPaddingDp),
            px(density, metrics.verticalPaddingDp),
            px(density, metrics.horizontalPaddingDp),
            px(density, metrics.verticalPaddingDp),
        )
        setHeight(views, R.id.aw_tt_header, metrics.headerHeightDp)
        // Both day titles share dayHeaderHeightDp, so the two columns start their rows at the same
        // height.
        setHeight(views, R.id.aw_tt_today_title, metrics.dayHeaderHeightDp)
        setHeight(views, R.id.aw_tt_tomorrow_title, metrics.dayHeaderHeightDp)
        views.setTextViewText(R.id.aw_tt_title, "今明课程")
        views.setTextViewText(R.id.aw_tt_meta, weekLabel(snapshot))
        views.setTextViewText(R.id.aw_tt_today_title, "今天 · ${chineseWeekday(today)}")
        views.setTextViewText(R.id.aw_tt_tomorrow_title, "明天 · ${chineseWeekday(dates[1])}")
        views.setTextColor(R.id.aw_tt_title, primaryColor)
        views.setTextColor(R.id.aw_tt_meta, secondaryColor)
        views.setTextColor(R.id.aw_tt_today_title, primaryColor)
        views.setTextColor(R.id.aw_tt_tomorrow_title, primaryColor)
        views.setTextColor(R.id.aw_tt_today_empty, secondaryColor)
        views.setTextColor(R.id.aw_tt_tomorrow_empty, secondaryColor)
        // The divider uses a faint white in dark mode and a faint black in light mode, with alpha
        // 30 and 24 out of 255.
        views.setInt(
            R.id.aw_tt_divider,
            "setBackgroundColor",
            if (snapshot.dark) Color.argb(30, 255, 255, 255) else Color.argb(24, 0, 0, 0),
        )
        size(views, R.id.aw_tt_title, (16f * metrics.textScale).coerceAtLeast(11.5f))
        size(views, R.id.aw_tt_meta, (13f * metrics.textScale).coerceAtLeast(9.5f))
        size(views, R.id.aw_tt_today_title, (12f * metrics.textScale).coerceAtLeast(9.5f))
        size(views, R.id.aw_tt_tomorrow_title, (12f * metrics.textScale).coerceAtLeast(9.5f))
        size(views, R.id.aw_tt_today_empty, (10.5f * metrics.textScale).coerceAtLeast(8.5f))
        size(views, R.id.aw_tt_tomorrow_empty, (10.5f * metrics.textScale).coerceAtLeast(8.5f))

        // Today's rows use the default dayOffset of 0 and tomorrow's use 1, so row wording refers
        // to the correct day.
        fillDay(views, context, snapshot, "today", visibleByDay.getValue("today"), now, metrics, primaryColor, secondaryColor)
        fillDay(views, context, snapshot, "tomorrow", visibleByDay.getValue("tomorrow"), now, metrics, primaryColor, secondaryColor, dayOffset = 1)

        views.setViewVisibility(R.id.aw_tt_today_empty, if (visibleByDay.getValue("today").isEmpty()) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.aw_tt_tomorrow_empty, if (visibleByDay.getValue("tomorrow").isEmpty()) View.VISIBLE else View.GONE)
        // Today's empty message follows the same order as the single-day variants, minus the
        // tomorrow branch.
        if (visibleByDay.getValue("today").isEmpty()) views.setTextViewText(
            R.id.aw_tt_today_empty,
            when {
                todayCourses.isNotEmpty() -> "今天的课上完了"
                hasExamOrEvent(snapshot, today) -> "今天的安排已结束"
                else -> "今天没有课程"
            },
        )
        // For tomorrow the message only distinguishes whether an exam or event exists; no
        // courses-finished case applies.
        if (visibleByDay.getValue("tomorrow").isEmpty()) views.setTextViewText(
            R.id.aw_tt_tomorrow_empty,
            if (hasExamOrEvent(snapshot, dates[1])) "明天有考试或日程" else "明天没有课程",
        )

        views.setOnClickPendingIntent(R.id.aw_tt_root, openApp(context, ROUTE_TODAY))
        return views
    }

    /**
     * Resolves ids by name at runtime; for example, dayKey "today", index 0 and part "row" look up
     * "aw_tt_today_row_1". getIdentifier returns 0 when no such id exists.
     */
    private fun dayViewId(context: Context, dayKey: String, index: Int, part: String): Int =
        context.resources.getIdentifier("aw_tt_${dayKey}_${part}_${index + 1}", "id", context.packageName)

    /**
     * Fills the four row slots of one day column from entries in order, hiding the slots that have
     * no entry. Entries past the fourth are ignored.
     */
    private fun fillDay(
        views: RemoteViews,
        context: Context,
        snapshot: AwSnapshot,
        dayKey: String,
        entries: List<WidgetEntry<AwContent>>,
        now: LocalTime,
        metrics: AwTodayTomorrowMetrics,
        primary: Int,
        secondary: Int,
        dayOffset: Int = 0,
    ) {
        // Four rows per day are fixed by the layout's id names, independent of
        // metrics.maxCoursesPerDay.
        val rowCount = 4
        repeat(rowCount) { index ->
            val entry = entries.getOrNull(index)
            val rowId = dayViewId(context, dayKey, index, "row")
            views.setViewVisibility(rowId, if (entry == null) View.GONE else View.VISIBLE)
            // An empty slot is hidden before any id lookups, so the five part ids are resolved
            // only for filled rows.
            if (entry == null) return@repeat
            val content = awContentRow(snapshot, entry, now, compact = false, dayOffset = dayOffset)
            setHeight(views, rowId, metrics.rowHeightDp)
            setRadius(views, rowId, metrics.rowCornerRadiusDp)
            val startId = dayViewId(context, dayKey, index, "start")
            val endId = dayViewId(context, dayKey, index, "end")
            val indId = dayViewId(context, dayKey, index, "ind")
            val nameId = dayViewId(context, dayKey, index, "name")
            val detailId = dayViewId(context, dayKey, index, "detail")
            views.setTextViewText(startId, content.startText)
            views.setTextViewText(endId, content.endText)
            views.setTextViewText(nameId, content.title)
            views.setTextViewText(detailId, content.detail)
            // The indicator height is the row height minus 12, clamped to 12–42 dp; for example, a
            // 40 dp row gives 28, a 20 dp row gives 12 and a 60 dp row gives 42.
            setHeight(views, indId, (metrics.rowHeightDp - 12).coerceIn(12, 42))
            views.setInt(indId, "setColorFilter", content.color)
            size(views, startId, (10f * metrics.textScale).coerceAtLeast(7.5f))
            size(views, endId, (10f * metrics.textScale).coerceAtLeast(7.5f))
            size(views, nameId, (12.4f * metrics.textScale).coerceAtLeast(9f))
            size(views, detailId, (9.4f * metrics.textScale).coerceAtLeast(7f))
            views.setTextColor(startId, primary)
            views.setTextColor(endId, secondary)
            views.setTextColor(nameId, primary)
            views.setTextColor(detailId, secondary)
        }
    }

    /**
     * Draws a 7-column by up-to-7-row grid: days across, big sections down. Each course appears in
     * the row where its section span begins, and the current big section's number is highlighted.
     */
    private fun week(context: Context, snapshot: AwSnapshot, size: AwSize): RemoteViews {
        val today = LocalDate.now()
        val now = LocalTime.now()
        val metrics = awWeekMetrics(size, fontScale(context))
        // A course is kept when no current week is known, when it lists no weeks (meaning every
        // week) or when its weeks contain the current week.
        val weekCourses = snapshot.courses.filter { course ->
            snapshot.week == null || course.weeks.isEmpty() || snapshot.week in course.weeks
        }
        // Days are keyed 1..7 and compared with dayOfWeek.value below, so course.day must use ISO
        // numbering with Monday as 1.
        val coursesByDay = (1..7).associateWith { day ->
            weekCourses.filter { it.day == day }
        }

        val (bitmap, luminance) = AwGlass.render(
            context = context,
            size = size,
            dark = snapshot.dark,
            opacityPercent = snapshot.widgetOpacity,
        )
        val primaryColor = awPrimary(luminance)
        val secondaryColor = awSecondary(luminance)
        val accentColor = awAccent(snapshot.dark)
        // When today has no courses, 0 is used, which matches no period in 1..7, so no row is
        // highlighted.
        val currentBigSection = if (awCoursesForDate(snapshot, today).isNotEmpty()) {
            currentBigSection(snapshot, now)
        } else {
            0
        }
        // sectionPlan.count decides how many of the seven period rows are shown; rows beyond it
        // are hidden below.
        val sectionPlan = awBigSectionPlan(snapshot)
        val density = density(context)

        val views = RemoteViews(context.packageName, R.layout.aw_week_schedule)
        applyGlass(views, R.id.aw_wk_root, R.id.aw_wk_bg_image, bitmap, snapshot.dark)
        views.setViewPadding(
            R.id.aw_wk_content,
            px(density, metrics.paddingDp),
            px(density, metrics.paddingDp),
            px(density, metrics.paddingDp),
            px(density, metrics.paddingDp),
        )
        setHeight(views, R.id.aw_wk_header, metrics.headerHeightDp)
        setHeight(views, R.id.aw_wk_day_header, metrics.dayHeaderHeightDp)
        setWidth(views, R.id.aw_wk_spacer, metrics.periodLabelWidthDp)
        views.setTextViewText(R.id.aw_wk_title, "周视图课程表")
        views.setTextViewText(R.id.aw_wk_meta, weekLabel(snapshot))
        views.setTextColor(R.id.aw_wk_title, primaryColor)
        views.setTextColor(R.id.aw_wk_meta, secondaryColor)
        size(views, R.id.aw_wk_title, (16f * metrics.textScale).coerceAtLeast(11.5f))
        size(views, R.id.aw_wk_meta, (13f * metrics.textScale).coerceAtLeast(9.5f))

        // 7 列表头：星期名 + 今日强调
        for (day in 1..7) {
            // Header ids are looked up by name for each day number, from "aw_wk_dbox_1" to
            // "aw_wk_dbox_7", and likewise for the name and date views.
            val boxId = context.resources.getIdentifier("aw_wk_dbox_$day", "id", context.packageName)
            val nameId = context.resources.getIdentifier("aw_wk_dname_$day", "id", context.packageName)
            val dateId = context.resources.getIdentifier("aw_wk_ddate_$day", "id", context.packageName)
            // ISO numbering makes Monday 1 and Sunday 7, matching the loop variable.
            val isTodayColumn = today.dayOfWeek.value == day
            views.setInt(
                boxId, "setBackgroundColor",
                if (isTodayColumn) accentColor else Color.TRANSPARENT,
            )
            views.setTextViewText(nameId, chineseWeekdayShort(day))
            // The date text is set to an empty string on every render.
            views.setTextViewText(dateId, "")
            size(views, nameId, (9.5f * metrics.textScale).coerceAtLeast(7.5f))
            size(views, dateId, (7.5f * metrics.textScale).coerceAtLeast(6.5f))
            // Today's column text is given the readable color for the accent background instead of
            // the primary color.
            views.setTextColor(nameId, if (isTodayColumn) awReadableTextColor(accentColor) else primaryColor)
            views.setTextColor(dateId, secondaryColor)
        }

        // 节次行：序号胶囊 + 7 天课程格子
        for (period in 1..7) {
            val periodId = context.resources.getIdentifier("aw_wk_period_$period", "id", context.packageName)
            // Rows past the plan's count hide their period label and all 21 cell, name and detail
            // views for that row.
            if (period > sectionPlan.count) {
                views.setViewVisibility(periodId, View.GONE)
                for (day in 1..7) {
                    listOf("aw_wk_cell_${period}_$day", "aw_wk_cname_${period}_$day", "aw_wk_cdetail_${period}_$day").forEach {
                        views.setViewVisibility(context.resources.getIdentifier(it, "id", context.packageName), View.GONE)
                    }
                }
                continue
            }
            views.setViewVisibility(periodId, View.VISIBLE)
            // The current big section's number sits on a pill drawable chosen by theme, and other
            // rows get a transparent background resource.
            val currentRow = currentBigSection == period
            val bg = if (currentRow) {
                if (snapshot.dark) R.drawable.aw_week_pill_dark else R.drawable.aw_week_pill
            } else {
                android.R.color.transparent
            }
            views.setInt(periodId, "setBackgroundResource", bg)
            views.setTextViewText(periodId, period.toString())
            views.setTextColor(
                periodId,
                if (currentRow) awReadableTextColor(accentColor) else secondaryColor,
            )
            size(views, periodId, (8.5f * metrics.textScale).coerceAtLeast(7f))

            for (day in 1..7) {
                val cellId = context.resources.getIdentifier("aw_wk_cell_${period}_$day", "id", context.packageName)
                val nameId = context.resources.getIdentifier("aw_wk_cname_${period}_$day", "id", context.packageName)
                val detailId = context.resources.getIdentifier("aw_wk_cdetail_${period}_$day", "id", context.packageName)

                // Picks the first course that day whose mapped span starts at this period. A
                // course whose sections map to no span is never drawn, and a second course
                // starting in the same span that day is not shown.
                val course = coursesByDay[day].orEmpty().firstOrNull { course ->
                    val span = sectionPlan.groupSpanOf(course.startSection, course.endSection)
                    span != null && span.first == period
                }
                // Empty cells clear their background and both texts, and hide the detail view.
                // Sizes are still set so the name view keeps its height.
                if (course == null) {
                    views.setInt(cellId, "setBackgroundColor", Color.TRANSPARENT)
                    views.setTextViewText(nameId, "")
                    views.setTextViewText(detailId, "")
                    views.setViewVisibility(detailId, View.GONE)
                    views.setViewVisibility(nameId, View.VISIBLE)
                    size(views, nameId, (8.6f * metrics.textScale).coerceAtLeast(7f))
                    size(views, detailId, (7.2f * metrics.textScale).coerceAtLeast(6f))
                    continue
                }

                val courseColor = awCourseColor(course.colorIndex)
                // The cell background is the course color at alpha 205; for example, 0xFF3366CC
                // becomes 0xCD3366CC.
                views.setInt(cellId, "setBackgroundColor", withAlpha(courseColor, 205))
                // Text color is picked against the translucent cell color, the same value the cell
                // is painted with.
                val cellText = awReadableTextColor(withAlpha(courseColor, 205))
                views.setTextViewText(nameId, awCourseName(course))
                val start = awCourseStart(snapshot, course)
                val end = awCourseEnd(snapshot, course)
                // For a course in today's column that is running now (start ≤ now < end), the
                // detail shows "until" plus its end time; otherwise it shows the location. A
                // missing start or end falls back to the location.
                val detail = when {
                    day == today.dayOfWeek.value && start != null && end != null &&
                        !now.isBefore(start) && now.isBefore(end)
                    -> "至${awTimeText(end)}"
                    else -> awLocation(snapshot, course)
                }
                views.setTextViewText(detailId, detail)
                // A blank detail is removed, so a name-only cell uses the whole cell.
                views.setViewVisibility(detailId, if (detail.isBlank()) View.GONE else View.VISIBLE)
                views.setTextColor(nameId, cellText)
                // The detail reuses the name color at alpha 190, which makes it slightly fainter
                // than the name.
                views.setTextColor(detailId, withAlpha(cellText, 190))
                size(views, nameId, (8.6f * metrics.textScale).coerceAtLeast(7f))
                size(views, detailId, (7.2f * metrics.textScale).coerceAtLeast(6f))
            }
        }

        views.setOnClickPendingIntent(R.id.aw_wk_root, openApp(context, ROUTE_WEEK))
        return views
    }

    /**
     * Single-focus card: the entry running now, or else the next one to start, with a minute
     * countdown. A count line covers today's and tomorrow's courses and today's exams and events.
     */
    private fun assistant(context: Context, snapshot: AwSnapshot, size: AwSize): RemoteViews {
        val today = LocalDate.now()
        val now = LocalTime.now()
        val todayCourses = awCoursesForDate(snapshot, today)
        val tomorrowCourses = awCoursesForDate(snapshot, today.plusDays(1))
        // Always works on today's entries, with no 22:00 shift, in the order
        // WidgetRotation.orderEntries returns.
        val orderedEntries = WidgetRotation.orderEntries(AwRotation.entries(snapshot, today, now))
        // An entry is running when start ≤ now < end; entries missing either time never count as
        // running.
        val currentEntry = orderedEntries.firstOrNull { entry ->
            val start = entry.start
            val end = entry.end
            start != null && end != null && !now.isBefore(start) && now.isBefore(end)
        }
        // The next entry is the first in order whose start is strictly after now. Its end is not
        // checked, and entries without a start are skipped.
        val nextEntry = orderedEntries.firstOrNull { entry ->
            entry.start?.isAfter(now) == true
        }
        val metrics = awAssistantMetrics(size, fontScale(context))

        val activityText: String
        val activityDetail: String
        val countdownText: String
        val secondaryText: String
        val timeRange: String
        // Priority is running entry, then next entry, then a closing message; each branch assigns
        // all five texts.
        if (currentEntry != null) {
            val row = awContentRow(snapshot, currentEntry, now, compact = false, markNext = false)
            activityText = assistantActivityLabel(currentEntry.kind, running = true)
            activityDetail = row.title
            // Minutes are truncated: with now 10:00:30 and end 10:45, the difference is 44.5
            // minutes and shows as 44. A negative difference is clamped to 0, and a missing end
            // falls back to row.countdown.
            countdownText = currentEntry.end?.let { end ->
                "${Duration.between(now, end).toMinutes().coerceAtLeast(0)} 分钟后结束"
            } ?: row.countdown
            secondaryText = row.detail
            timeRange = entryTimeRange(currentEntry)
        } else if (nextEntry != null) {
            val row = awContentRow(snapshot, nextEntry, now, compact = false, markNext = false)
            activityText = assistantActivityLabel(nextEntry.kind, running = false)
            activityDetail = row.title
            countdownText = nextEntry.start?.let { start ->
                "${Duration.between(now, start).toMinutes().coerceAtLeast(0)} 分钟后"
            } ?: row.countdown
            secondaryText = row.detail
            timeRange = entryTimeRange(nextEntry)
        } else {
            // The day-off texts appear only when there are neither entries nor courses today;
            // otherwise the finished texts are used.
            activityText = if (orderedEntries.isEmpty() && todayCourses.isEmpty()) "今日无课" else "安排已结束"
            activityDetail = ""
            countdownText = if (orderedEntries.isEmpty() && todayCourses.isEmpty()) "轻松一天" else "今日完成"
            secondaryText = ""
            timeRange = ""
        }
        // Exams and events are counted among today's ordered entries, including ones already over.
        val examCount = orderedEntries.count { it.kind == WidgetContentKind.EXAM }
        val eventCount = orderedEntries.count { it.kind == WidgetContentKind.EVENT }
        // For example, 2 exams and 1 event give "2 场考试 · 1 个日程"; with none, the text is empty.
        val assessmentText = listOfNotNull(
            if (examCount > 0) "$examCount 场考试" else null,
            if (eventCount > 0) "$eventCount 个日程" else null,
        ).joinToString(" · ")

        val (bitmap, luminance) = AwGlass.render(
            context = context,
            size = size,
            dark = snapshot.dark,
            opacityPercent = snapshot.widgetOpacity,
        )
        val primaryColor = awPrimary(luminance)
        val secondaryColor = awSecondary(luminance)
        val accentColor = awAccent(snapshot.dark)
        val density = density(context)

        val views = RemoteViews(context.packageName, R.layout.aw_today_assistant)
        applyGlass(views, R.id.aw_ta_root, R.id.aw_ta_bg_image, bitmap, snapshot.dark)
        views.setViewPadding(
            R.id.aw_ta_content,
            px(density, metrics.horizontalPaddingDp),
            px(density, metrics.verticalPaddingDp),
            px(density, metrics.horizontalPaddingDp),
            px(density, metrics.verticalPaddingDp),
        )

        views.setTextViewText(R.id.aw_ta_activity, activityText)
        views.setTextViewText(R.id.aw_ta_course, activityDetail)
        views.setTextViewText(R.id.aw_ta_countdown, countdownText)
        views.setTextViewText(R.id.aw_ta_detail, secondaryText)
        views.setTextViewText(R.id.aw_ta_time, timeRange)
        // For example, 3 courses today and 2 tomorrow with no exams or events give "今天 3 节 · 明天 2
        // 节". A blank assessmentText is dropped via ifBlank, so no trailing separator appears.
        val countText = listOfNotNull(
            "今天 ${todayCourses.size} 节 · 明天 ${tomorrowCourses.size} 节",
            assessmentText.ifBlank { null },
        ).joinToString(" · ")
        views.setTextViewText(R.id.aw_ta_count, countText)
        views.setTextViewText(R.id.aw_ta_subtitle, weekLabel(snapshot))
        // Blank course, countdown and time views are removed; the detail and activity views stay
        // visible even when empty.
        views.setViewVisibility(R.id.aw_ta_course, if (activityDetail.isBlank()) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.aw_ta_countdown, if (countdownText.isBlank()) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.aw_ta_time, if (timeRange.isBlank()) View.GONE else View.VISIBLE)

        views.setInt(
            R.id.aw_ta_divider,
            "setBackgroundColor",
            if (snapshot.dark) Color.argb(28, 255, 255, 255) else Color.argb(22, 0, 0, 0),
        )

        // The activity label and countdown use the theme accent, which depends only on the dark
        // flag and not on the rendered luminance.
        views.setTextColor(R.id.aw_ta_activity, accentColor)
        views.setTextColor(R.id.aw_ta_countdown, accentColor)
        views.setTextColor(R.id.aw_ta_course, primaryColor)
        views.setTextColor(R.id.aw_ta_count, primaryColor)
        views.setTextColor(R.id.aw_ta_detail, secondaryColor)
        views.setTextColor(R.id.aw_ta_time, secondaryColor)
        views.setTextColor(R.id.aw_ta_subtitle, secondaryColor)

        size(views, R.id.aw_ta_activity, (19f * metrics.textScale).coerceAtLeast(13.5f))
        size(views, R.id.aw_ta_course, (19f * metrics.textScale).coerceAtLeast(13.5f))
        size(views, R.id.aw_ta_countdown, (16f * metrics.textScale).coerceAtLeast(11.5f))
        size(views, R.id.aw_ta_detail, (13f * metrics.textScale).coerceAtLeast(10f))
        size(views, R.id.aw_ta_time, (13f * metrics.textScale).coerceAtLeast(10f))
        size(views, R.id.aw_ta_count, (17f * metrics.textScale).coerceAtLeast(12f))
        size(views, R.id.aw_ta_subtitle, (14f * metrics.textScale).coerceAtLeast(10.5f))

        views.setOnClickPendingIntent(R.id.aw_ta_root, openApp(context, ROUTE_TODAY))
        return views
    }

    /* -------------------------------------------------------------------- *
     *  原语
     * -------------------------------------------------------------------- */

    private fun applyGlass(views: RemoteViews, rootId: Int, imageId: Int, bitmap: Bitmap, dark: Boolean) {
        // The rendered glass bitmap goes into the image view, and the root gets a theme-specific
        // shape drawable as its background.
        views.setImageViewBitmap(imageId, bitmap)
        views.setInt(
            rootId,
            "setBackgroundResource",
            if (dark) R.drawable.aw_glass_shape_dark else R.drawable.aw_glass_shape,
        )
    }

    private fun size(views: RemoteViews, viewId: Int, sp: Float) {
        // Sizes are in SP, so the system font scale also applies when the text is drawn, on top of
        // the textScale that the metrics derive.
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, sp)
    }

    private fun setHeight(views: RemoteViews, viewId: Int, heightDp: Int) {
        // setViewLayoutHeight exists only from API 31, Android 12; on older devices the layout's
        // own height stays in effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewLayoutHeight(viewId, heightDp.toFloat(), TypedValue.COMPLEX_UNIT_DIP)
        }
    }

    private fun setWidth(views: RemoteViews, viewId: Int, widthDp: Int) {
        // As with setHeight, widths are applied only on API 31 and later; otherwise the XML width
        // is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewLayoutWidth(viewId, widthDp.toFloat(), TypedValue.COMPLEX_UNIT_DIP)
        }
    }

    private fun setRadius(views: RemoteViews, viewId: Int, radiusDp: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The outline radius is set only from API 31. setClipToOutline is what makes the
            // rounded outline clip the row's content.
            views.setViewOutlinePreferredRadius(viewId, radiusDp.toFloat(), TypedValue.COMPLEX_UNIT_DIP)
            views.setBoolean(viewId, "setClipToOutline", true)
        }
    }

    /**
     * Density converts dp to pixels for padding, since setViewPadding takes pixel values.
     */
    private fun density(context: Context): Float = context.resources.displayMetrics.density

    /** 系统字号缩放比例。 */
    private fun fontScale(context: Context): Float = context.resources.configuration.fontScale

    private fun withAlpha(color: Int, alpha: Int): Int {
        // Alpha is clamped to 0–255 and replaces the top byte while RGB is kept; for example,
        // alpha 300 becomes 255, and 0x80112233 with alpha 205 becomes 0xCD112233.
        val clamped = alpha.coerceIn(0, 255)
        return (color and 0x00FFFFFF) or (clamped shl 24)
    }

    /* -------------------------------------------------------------------- *
     *  文本辅助
     * -------------------------------------------------------------------- */

    /** 22:00 之后以次日作为目标日期。 */
    private fun targetDate(): LocalDate {
        // Time and date are both read in the system default zone. The comparison is inclusive, so
        // exactly 22:00 already targets tomorrow and 21:59 targets today.
        val zone = ZoneId.systemDefault()
        val now = LocalTime.now(zone)
        val today = LocalDate.now(zone)
        return if (now >= LocalTime.of(22, 0)) today.plusDays(1) else today
    }

    /**
     * Returns 1 when targetDate has moved to tomorrow and 0 otherwise; it is passed to
     * awContentRow as dayOffset.
     */
    private fun targetDayOffset(): Int {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        return (targetDate().toEpochDay() - today.toEpochDay()).toInt()
    }

    /**
     * With no current week known, the label shows a start-date-not-set message instead of a week
     * number.
     */
    private fun weekLabel(snapshot: AwSnapshot): String =
        snapshot.week?.let { "第${it}周" } ?: "未设置开学日期"

    /**
     * ISO dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so value − 1 indexes this list;
     * the clamp keeps the index within 0–6.
     */
    private fun chineseWeekday(date: LocalDate): String =
        listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[(date.dayOfWeek.value - 1).coerceIn(0, 6)]

    /**
     * Same labels as chineseWeekday, keyed by the 1–7 day numbers used in the week grid;
     * out-of-range numbers clamp to Monday or Sunday.
     */
    private fun chineseWeekdayShort(day: Int): String =
        listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[(day - 1).coerceIn(0, 6)]

    /**
     * Gives "start - end" when both times format to text. If either is blank, only the start text
     * is returned, which may itself be blank.
     */
    private fun entryTimeRange(entry: WidgetEntry<AwContent>): String {
        val start = awTimeText(entry.start)
        val end = awTimeText(entry.end)
        return when {
            start.isBlank() || end.isBlank() -> start
            else -> "$start - $end"
        }
    }

    /**
     * The when must cover every WidgetContentKind; each kind has a running label and a next-up
     * label.
     */
    private fun assistantActivityLabel(kind: WidgetContentKind, running: Boolean): String = when (kind) {
        WidgetContentKind.COURSE -> if (running) "当前" else "下节课"
        WidgetContentKind.EXAM -> if (running) "考试进行中" else "下个考试"
        WidgetContentKind.EVENT -> if (running) "日程进行中" else "下个日程"
    }

    /** 当前大节序号（1 起）；未命中返回 -1，用于周视图"现在"高亮。 */
    private fun currentBigSection(snapshot: AwSnapshot, now: LocalTime): Int {
        // Groups are tested in plan order and the first whose parsed start ≤ now ≤ end wins. Both
        // ends are inclusive, so a time exactly at a group's end still counts. Groups with
        // unparseable times are skipped.
        awBigSectionPlan(snapshot).groups.forEachIndexed { index, group ->
            val start = awParseTime(group.startTime)
            val end = awParseTime(group.endTime)
            if (start != null && end != null && !now.isBefore(start) && !now.isAfter(end)) {
                return index + 1
            }
        }
        return -1
    }

    /* -------------------------------------------------------------------- *
     *  PendingIntent 启动器
     * -------------------------------------------------------------------- */

    private fun openApp(context: Context, route: String): PendingIntent {
        // Uses the package's launch intent when the package manager provides one, and otherwise an
        // explicit intent for MainActivity.
        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        // NEW_TASK is needed because the widget starts the activity from outside any activity;
        // CLEAR_TOP clears activities above an existing instance of the target.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        launchIntent.data = Uri.parse("campus://widget/$route")
        launchIntent.putExtra("ahut_widget_route", route)
        // FLAG_IMMUTABLE satisfies the explicit mutability that API 31 and later require, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
        return PendingIntent.getActivity(
            context,
            routeRequestCode(route),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The request code is the route's position plus the base: "today" gives 7301 and "week" gives
     * 7302. An unknown route has index −1, which is clamped to 0 and also gives 7301.
     */
    private fun routeRequestCode(route: String): Int = ROUTE_ORDER.indexOf(route).coerceAtLeast(0) + REQUEST_CODE_BASE

    /**
     * Added to each route's index to give that route its own request code.
     */
    private const val REQUEST_CODE_BASE: Int = 7301

    /**
     * Its order fixes each route's request code. The const vals below are compile-time constants,
     * so using them before their declaration is fine.
     */
    private val ROUTE_ORDER: List<String> = listOf(
        ROUTE_TODAY,
        ROUTE_WEEK,
    )

    /**
     * These strings serve as the URI path segment, the extra value and the key into ROUTE_ORDER
     * all at once.
     */
    private const val ROUTE_TODAY = "today"
    private const val ROUTE_WEEK = "week"
}
