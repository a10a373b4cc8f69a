/*
 * Builds and paints in-app previews of the schedule home-screen widgets, plus the shared top bar
 * and loading, empty and error states of the widget picker screen. buildWidgetPreviewData turns
 * courses, time slots and the current week into a WidgetPreviewData for one AwVariant, filling
 * only the lists that variant reads. WidgetPreviewSurface then draws that data onto a glass
 * background from AwGlass.render. Drawing works in the widget's nominal dp space, and one canvas
 * scale maps that space onto the actual preview size. The draw helpers take positions and widths
 * in dp and multiply by density themselves, so every coordinate passed between them is in dp.
 */
package com.cyrovio.schedule.compose.widget

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.LocalDsPalette
import com.cyrovio.schedule.compose.uikit.dsBuildPalette
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.uikit.dsTopBar
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime

/**
 * Lists the sizes a variant can be placed at. Order matters, because defaultWidgetSize takes the
 * first entry: WEEK defaults to LARGE even though MEDIUM is also allowed.
 */
fun supportedWidgetSizes(variant: AwVariant): List<WidgetSize> =
    when (variant) {
        AwVariant.TODAY_SQUARE -> listOf(WidgetSize.SMALL)
        AwVariant.TODAY_LARGE -> listOf(WidgetSize.MEDIUM, WidgetSize.LARGE)
        AwVariant.TODAY_TOMORROW -> listOf(WidgetSize.MEDIUM)
        AwVariant.WEEK -> listOf(WidgetSize.LARGE, WidgetSize.MEDIUM)
        AwVariant.ASSISTANT -> listOf(WidgetSize.MEDIUM, WidgetSize.LARGE)
    }

/**
 * The list for every variant is non-empty, so first() cannot throw here.
 */
fun defaultWidgetSize(variant: AwVariant): WidgetSize = supportedWidgetSizes(variant).first()

/**
 * today and now are parameters so callers can pin the clock. A null week reaches the snapshot
 * unchanged and also selects the "start date not set" subtitle. Each branch fills only the fields
 * its draw routine reads: WEEK leaves the day lists empty, and only ASSISTANT builds an assistant
 * block.
 */
fun buildWidgetPreviewData(
    variant: AwVariant,
    courses: List<Course>,
    slots: List<TimeSlot>,
    week: Int?,
    today: LocalDate = LocalDate.now(),
    now: LocalTime = LocalTime.now(),
    holidays: HolidayStore? = null,
    showTeacher: Boolean = true,
    showLocation: Boolean = true,
    totalWeeks: Int = 22,
): WidgetPreviewData {
    // Arguments are positional up to holidays, so their order must match AwSnapshot's constructor.
    // The showTeacher and showLocation flags stored here are what toPreviewCourse reads later.
    val snapshot = AwSnapshot(
        courses,
        slots,
        week,
        totalWeeks,
        false,
        showTeacher,
        showLocation,
        holidays = holidays,
    )
    // From 22:00 the widget shows the next day. For example, at 22:30 on a Monday displayDate is
    // Tuesday and tomorrowPreview is Wednesday. At exactly 22:00 the shift already applies,
    // because the comparison is >=.
    val displayDate = if (now >= LocalTime.of(22, 0)) today.plusDays(1) else today
    val todayPreview = awCoursesForDate(snapshot, displayDate).map { course ->
        course.toPreviewCourse(snapshot)
    }
    // The second list is taken relative to displayDate, not today, so it stays one day after
    // whatever the "today" list shows.
    val tomorrowPreview = awCoursesForDate(snapshot, displayDate.plusDays(1)).map { course ->
        course.toPreviewCourse(snapshot)
    }
    // The subtitle shows the week number, or a notice that the term start date is not set when
    // week is null.
    val weekText = if (week == null) "未设置开学日期" else "第${week}周"

    return when (variant) {
        // The empty text names "today" or "tomorrow" by comparing displayDate with today, so after
        // 22:00 it reads "no classes tomorrow".
        AwVariant.TODAY_SQUARE -> WidgetPreviewData(
            variant = variant,
            title = "今日课程",
            subtitle = weekText,
            todayCourses = todayPreview,
            emptyText = if (displayDate == today) "今天没有课" else "明天没有课",
            availableSizes = supportedWidgetSizes(variant),
        )

        // The title appends the weekday of displayDate, which is the next day after 22:00.
        AwVariant.TODAY_LARGE -> WidgetPreviewData(
            variant = variant,
            title = "今日课程 · ${displayDate.chineseWeekday()}",
            subtitle = weekText,
            todayCourses = todayPreview,
            emptyText = if (displayDate == today) "今天没有课" else "明天没有课",
            availableSizes = supportedWidgetSizes(variant),
        )

        AwVariant.TODAY_TOMORROW -> WidgetPreviewData(
            variant = variant,
            title = "今明课程",
            subtitle = weekText,
            todayCourses = todayPreview,
            tomorrowCourses = tomorrowPreview,
            emptyText = "没有课",
            availableSizes = supportedWidgetSizes(variant),
        )

        // The week grid is built from today and now rather than displayDate. The highlighted
        // column and row therefore do not jump forward at 22:00.
        AwVariant.WEEK -> WidgetPreviewData(
            variant = variant,
            title = "周视图课程表",
            subtitle = weekText,
            week = buildWeekPreview(snapshot, today, now),
            emptyText = "本周没有课",
            availableSizes = supportedWidgetSizes(variant),
        )

        // buildAssistantPreview gets the already-built lists so its count line matches what the
        // other fields show.
        AwVariant.ASSISTANT -> WidgetPreviewData(
            variant = variant,
            title = "今日助手",
            subtitle = weekText,
            todayCourses = todayPreview,
            tomorrowCourses = tomorrowPreview,
            assistant = buildAssistantPreview(snapshot, displayDate, now, todayPreview, tomorrowPreview),
            emptyText = "今日无课",
            availableSizes = supportedWidgetSizes(variant),
        )
    }
}

/**
 * Teacher and location become empty strings when the snapshot hides them or when they are null.
 * Drawing code then treats them like any other blank text and skips them. Start and end times are
 * looked up from the section numbers through the snapshot's time slots.
 */
private fun Course.toPreviewCourse(snapshot: AwSnapshot, bigStart: Boolean = true): WidgetPreviewCourse = WidgetPreviewCourse(
    name = name,
    teacher = teacher.takeIf { snapshot.showTeacher } ?: "",
    location = position.takeIf { snapshot.showLocation } ?: "",
    startTime = awStartTime(snapshot, startSection),
    endTime = awEndTime(snapshot, endSection),
    start = startSection,
    end = endSection,
    colorIndex = colorIndex,
    bigStart = bigStart,
)

/**
 * Lays out the week as 7 day lists, each holding sectionCount cells for big sections. A cell holds
 * the course whose section span starts in that big section, or null.
 */
private fun buildWeekPreview(snapshot: AwSnapshot, today: LocalDate, now: LocalTime): WidgetPreviewWeek {
    // A course is kept when no week is set, when it lists no weeks (treated as every week), or
    // when its weeks include the current one.
    val weekCourses = snapshot.courses.filter { c ->
        snapshot.week == null || c.weeks.isEmpty() || c.weeks.contains(snapshot.week)
    }
    val plan = awBigSectionPlan(snapshot)
    // The big-section count is clamped to 1..7, so a plan that reports 0 still yields one row per
    // day.
    val sectionCount = plan.count.coerceIn(1, 7)
    // Days run 1..7 to match Course.day, so list index 0 holds day 1.
    val courseGrid = (1..7).map { day ->
        val dayCourses = weekCourses.filter { c -> c.day == day }.sortedBy { c -> c.startSection }
        (1..sectionCount).map { bigSection ->
            val c = dayCourses.firstNotNullOfOrNull { course ->
                val span = plan.groupSpanOf(course.startSection, course.endSection)
                // Only the big section where a course's span begins gets the course. A course
                // covering big sections 2 and 3 fills cell 2 and leaves cell 3 to other courses or
                // null. When two courses start in the same cell, the one with the lower
                // startSection wins because of the sort above.
                if (span != null && span.first == bigSection) course else null
            }
            if (c != null) c.toPreviewCourse(snapshot, bigStart = true) else null
        }
    }
    // currentBigSection returns -1 outside all groups, and no row matches -1 when the grid is
    // drawn.
    val currentRow = currentBigSection(snapshot, now)
    return WidgetPreviewWeek(
        days = courseGrid,
        currentRow = currentRow,
        todayDay = today.dayOfWeek.value,
    )
}

/**
 * Picks the headline for the assistant widget, in this order: a course in progress, else the next
 * course, else "no classes today" when the day is empty, else "classes are over".
 */
private fun buildAssistantPreview(
    snapshot: AwSnapshot,
    displayDate: LocalDate,
    now: LocalTime,
    todayPreview: List<WidgetPreviewCourse>,
    tomorrowPreview: List<WidgetPreviewCourse>,
): WidgetPreviewAssistant {
    val dayCourses = awCoursesForDate(snapshot, displayDate)
    // From 22:00 onward displayDate is the next day, so its courses are compared from midnight.
    val ahead = now >= LocalTime.of(22, 0)
    val clock = if (ahead) LocalTime.MIN else now
    // A course counts as current when clock falls in the half-open range [start, end). A course
    // ending at 10:00 is no longer current at 10:00. Courses whose times cannot be resolved are
    // skipped. Among matches, the first one in the order awCoursesForDate returns is used.
    val current = dayCourses.firstOrNull { c ->
        val start = awCourseStart(snapshot, c)
        val end = awCourseEnd(snapshot, c)
        start != null && end != null && !clock.isBefore(start) && clock.isBefore(end)
    }
    // Takes the first course, in list order, whose start is strictly after clock, so a course
    // starting at exactly clock is not "next".
    val next = dayCourses.firstOrNull { c ->
        val start = awCourseStart(snapshot, c)
        start != null && start.isAfter(clock)
    }
    // The count line uses the preview list sizes. After 22:00 "today" here is already the next
    // day.
    val count = "今天 ${todayPreview.size} 节 · 明天 ${tomorrowPreview.size} 节"
    return when {
        current != null -> {
            val end = awCourseEnd(snapshot, current)
            // Minutes until the class ends. For example, now 09:10 and end 09:45 give 35. A
            // negative span is clamped to 0 rather than shown.
            val remaining = if (end == null) "" else {
                "${Duration.between(now, end).let { if (ahead) it.plusDays(1) else it }.toMinutes().coerceAtLeast(0)} 分钟后下课"
            }
            WidgetPreviewAssistant(
                activity = "当前",
                course = current.name,
                countdown = remaining,
                detail = awCourseDetail(snapshot, current),
                timeRange = current.timeRangeText(snapshot),
                count = count,
            )
        }
        next != null -> {
            val start = awCourseStart(snapshot, next)
            // After 22:00 the start belongs to the next day, so a day is added. For example, now
            // 22:30 and start 08:00 give -870 minutes, then +1440 = 570, shown as "570 minutes".
            val countdown = if (start == null) "" else {
                "${Duration.between(now, start).let { if (ahead) it.plusDays(1) else it }.toMinutes().coerceAtLeast(0)} 分钟后"
            }
            WidgetPreviewAssistant(
                activity = "下节课",
                course = next.name,
                countdown = countdown,
                detail = awCourseDetail(snapshot, next),
                timeRange = next.timeRangeText(snapshot),
                count = count,
            )
        }
        // todayPreview is empty only when displayDate has no courses. If courses exist but none is
        // current or ahead, the day is reported as finished.
        todayPreview.isEmpty() -> WidgetPreviewAssistant(activity = "今日无课", countdown = "轻松一天", count = count)
        else -> WidgetPreviewAssistant(activity = "课程已结束", countdown = "今日完成", count = count)
    }
}

/**
 * Returns the 1-based index of the first big-section group whose start..end contains now, with
 * both ends inclusive. For example, at exactly 09:45 a group ending 09:45 still matches. Groups
 * whose times do not parse are skipped.
 */
private fun currentBigSection(snapshot: AwSnapshot, now: LocalTime): Int {
    val groups = awBigSectionPlan(snapshot).groups
    groups.forEachIndexed { index, group ->
        val start = awParseTime(group.startTime)
        val end = awParseTime(group.endTime)
        if (start != null && end != null && !now.isBefore(start) && !now.isAfter(end)) return index + 1
    }
    return -1
}

/**
 * When either end is blank, only the start text is returned, which may itself be blank. When both
 * are present the result is "start - end".
 */
private fun Course.timeRangeText(snapshot: AwSnapshot): String {
    val start = awStartTime(snapshot, startSection)
    val end = awEndTime(snapshot, endSection)
    return if (start.isBlank() || end.isBlank()) start else "$start - $end"
}

/**
 * dayOfWeek.value is always 1..7 for java.time, so the list index is 0..6 and the fallback does
 * not apply.
 */
private fun LocalDate.chineseWeekday(): String {
    val names = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    return names.getOrElse(dayOfWeek.value - 1) { "周${dayOfWeek.value}" }
}

/**
 * The same names keyed by a plain Int. Values outside 1..7 fall back to "周" followed by the
 * number, for example 8 gives "周8".
 */
private fun Int.chineseWeekdayShort(): String {
    val names = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    return names.getOrElse(this - 1) { "周$this" }
}

/**
 * 按当前深浅色构建 DS 调色板，并通过 LocalDsPalette 提供给内容。
 */
@Composable
fun WidgetDsTheme(content: @Composable () -> Unit) {
    val dark = AhutTokens.isDark
    // The palette is rebuilt only when the dark flag changes, not on every recomposition.
    val bridged = remember(dark) { dsBuildPalette(dark) }
    CompositionLocalProvider(LocalDsPalette provides bridged, content)
}

/**
 * Display name for each variant, shown in the picker.
 */
fun widgetVariantLabel(variant: AwVariant): String = when (variant) {
    AwVariant.TODAY_SQUARE -> "今日课程 · 方形"
    AwVariant.TODAY_LARGE -> "今日课程 · 横条"
    AwVariant.TODAY_TOMORROW -> "今明课程"
    AwVariant.WEEK -> "周视图课程表"
    AwVariant.ASSISTANT -> "今日助手 · 倒计时"
}

@Composable
fun WidgetPreviewSurface(
    data: WidgetPreviewData,
    widgetSize: WidgetSize,
    dark: Boolean,
    opacity: Float,
    modifier: Modifier = Modifier,
    maxRows: Int = Int.MAX_VALUE,
    showSectionTime: Boolean = true,
) {
    val context = LocalContext.current
    // The glass background is keyed on dark, size and opacity only. Changing data or maxRows
    // redraws text without re-rendering the bitmap.
    val rendered = remember(dark, widgetSize, opacity) {
        AwGlass.render(context, AwSize(widgetSize.widthDp, widgetSize.heightDp), dark, opacity)
    }
    // rendered.first is converted to an ImageBitmap once per render result. rendered.second is the
    // palette the text colours are read from, so text matches the background that was drawn.
    val backgroundBitmap = remember(rendered) { rendered.first.asImageBitmap() }
    val palette = rendered.second
    val measurer = rememberTextMeasurer()
    // All colours for one draw pass are gathered here and handed to every draw helper. The card,
    // stroke and divider tints are the same light colour at three low alphas.
    val ctx = WidgetDrawContext(
        measurer = measurer,
        primary = Color(awPrimary(palette)),
        secondary = Color(awSecondary(palette)),
        accent = Color(awAccent(dark)),
        cardFill = DsColor.whiteOnColoredFill.copy(alpha = 0.15f),
        cardStroke = DsColor.whiteOnColoredFill.copy(alpha = 0.12f),
        divider = DsColor.whiteOnColoredFill.copy(alpha = 0.11f),
        onAccent = DsColor.whiteOnColoredFill,
    )

    // aspectRatio keeps the box at the widget's own proportions. That lets one uniform scale below
    // fit both width and height.
    Box(
        modifier = modifier
            .aspectRatio(widgetSize.widthDp.toFloat() / widgetSize.heightDp.toFloat())
            .clip(RoundedCornerShape(20.dp))
            .background(DsColor.surface95),
    ) {
        Image(
            bitmap = backgroundBitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Maps nominal widget pixels (widthDp × density) onto the actual canvas width. For
            // example, widthDp 329 at density 3 on a 600 px canvas gives 600 / 987 ≈ 0.61. A
            // zero-width canvas uses 1 instead of scaling everything to nothing.
            val scale = if (size.width > 0f) size.width / (widgetSize.widthDp * density) else 1f
            val previousSize = drawContext.size
            // The scale is applied between save and restore, so it affects only this widget's
            // drawing. The finally block puts back the canvas state and the recorded draw size
            // even if a draw routine throws.
            drawContext.canvas.save()
            try {
                drawContext.transform.scale(scale, scale, Offset.Zero)
                // data.variant decides the layout, not widgetSize. Data built for one variant and
                // drawn at another size still uses its own routine.
                when (data.variant) {
                    AwVariant.TODAY_SQUARE -> drawTodaySquare(ctx, data, widgetSize, maxRows)
                    AwVariant.TODAY_LARGE -> drawTodayLarge(ctx, data, widgetSize, maxRows, showSectionTime)
                    AwVariant.TODAY_TOMORROW -> drawTodayTomorrow(ctx, data, widgetSize, maxRows, showSectionTime)
                    AwVariant.WEEK -> drawWeek(ctx, data, widgetSize)
                    AwVariant.ASSISTANT -> drawAssistant(ctx, data, widgetSize)
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }
        }
    }
}

/**
 * Measures text exactly as drawWidgetText lays it out: one line, ellipsized at maxWidthDp. It uses
 * normal weight and no colour, and converts pixels back to dp. Blank text returns 0×0, so layouts
 * that stack measured heights simply collapse that line.
 */
private fun DrawScope.measureWidgetText(
    ctx: WidgetDrawContext,
    text: String,
    sizeSp: Float,
    maxWidthDp: Float,
): WidgetTextBox {
    // Blank text is neither measured nor drawn, and the 0×0 size lets callers add it into offsets
    // without special cases.
    if (text.isBlank()) return WidgetTextBox(0f, 0f)
    val result = ctx.measurer.measure(
        text = AnnotatedString(text),
        style = TextStyle(
            fontSize = sizeSp.sp,
            fontWeight = FontWeight.Normal,
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        constraints = Constraints(maxWidth = (maxWidthDp * density).coerceAtLeast(1f).toInt()),
    )
    return WidgetTextBox(width = result.size.width / density, height = result.size.height / density)
}

/**
 * Draws one ellipsized line with its top edge at y (not the baseline) and returns the drawn size
 * in dp. x is the left edge for Start, the midpoint for Center, and the right edge for End.
 */
private fun DrawScope.drawWidgetText(
    ctx: WidgetDrawContext,
    text: String,
    x: Float,
    y: Float,
    sizeSp: Float,
    color: Color,
    bold: Boolean = false,
    align: WidgetTextAlign = WidgetTextAlign.Start,
    maxWidthDp: Float = Float.MAX_VALUE,
): WidgetTextBox {
    if (text.isBlank()) return WidgetTextBox(0f, 0f)
    val result = ctx.measurer.measure(
        text = AnnotatedString(text),
        style = TextStyle(
            color = color,
            fontSize = sizeSp.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        constraints = Constraints(maxWidth = (maxWidthDp * density).coerceAtLeast(1f).toInt()),
    )
    val width = result.size.width / density
    val height = result.size.height / density
    // Alignment is applied after measuring, so ellipsized text is placed by its truncated width.
    // For example, End with x = 300 and width 40 draws from 260.
    val left = when (align) {
        WidgetTextAlign.Start -> x
        WidgetTextAlign.Center -> x - width / 2f
        WidgetTextAlign.End -> x - width
    }
    drawText(
        textLayoutResult = result,
        topLeft = Offset(left * density, y * density),
    )
    return WidgetTextBox(width = width, height = height)
}

/**
 * Draws a rounded card as a translucent fill with a 1 dp outline on top. The outline stroke is
 * centred on the edge, so half of it falls outside the given rectangle.
 */
private fun DrawScope.drawWidgetCard(
    ctx: WidgetDrawContext,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    radius: Float,
) {
    val topLeft = Offset(x * density, y * density)
    val size = Size(width * density, height * density)
    val corner = CornerRadius(radius * density)
    drawRoundRect(ctx.cardFill, topLeft = topLeft, size = size, cornerRadius = corner)
    drawRoundRect(ctx.cardStroke, topLeft = topLeft, size = size, cornerRadius = corner, style = Stroke(width = 1f * density))
}

/**
 * Lays out the wide "today" widget: a header with title and week, then course cards as a single
 * list or as a two-column grid, depending on metrics.useGrid.
 */
private fun DrawScope.drawTodayLarge(
    ctx: WidgetDrawContext,
    data: WidgetPreviewData,
    widgetSize: WidgetSize,
    maxRows: Int,
    showSectionTime: Boolean,
) {
    val size = AwSize(widgetSize.widthDp, widgetSize.heightDp)
    val metrics = awCoursesMetrics(size, false, data.todayCourses.size, 1f)
    // maxRows is clamped to 1..4. In grid mode each row holds two cards, so the row count is
    // doubled. Either way the count is capped by metrics.maxCourses. For example, maxRows 3 gives
    // 6 in grid mode, or 3 in list mode when maxCourses allows.
    val shownCount = maxRows.coerceIn(1, 4).let { if (metrics.useGrid) (it * 2).coerceAtMost(metrics.maxCourses) else it.coerceAtMost(metrics.maxCourses) }
    val shown = data.todayCourses.take(shownCount)
    val left = metrics.horizontalPaddingDp.toFloat()
    val top = metrics.verticalPaddingDp.toFloat()
    val contentWidth = widgetSize.widthDp - metrics.horizontalPaddingDp.toFloat() * 2
    // The title gets 62% of the content width and the right-aligned subtitle 34%, leaving a gap so
    // they never meet. Each is vertically centred in the header by subtracting an estimated text
    // height.
    drawWidgetText(ctx, data.title, left, top + (metrics.headerHeightDp.toFloat() - 16f * metrics.textScale) / 2f, 15f * metrics.textScale, ctx.primary, bold = true, maxWidthDp = contentWidth * 0.62f)
    drawWidgetText(ctx, data.subtitle, widgetSize.widthDp - metrics.horizontalPaddingDp.toFloat(), top + (metrics.headerHeightDp.toFloat() - 13f * metrics.textScale) / 2f, 12f * metrics.textScale, ctx.secondary, align = WidgetTextAlign.End, maxWidthDp = contentWidth * 0.34f)
    val listTop = top + metrics.headerHeightDp.toFloat() + 4f
    // With nothing to show, only a centred empty message is drawn below the header. A blank
    // emptyText falls back to "no classes today".
    if (shown.isEmpty()) {
        drawWidgetText(ctx, data.emptyText.ifBlank { "今天没有课" }, widgetSize.widthDp / 2f, listTop + 14f, 13f * metrics.textScale, ctx.secondary, align = WidgetTextAlign.Center, maxWidthDp = contentWidth)
        return
    }
    if (metrics.useGrid) {
        // Two cards share the content width with a 2 dp gap. For example, contentWidth 300 gives
        // cards 149 wide, the second starting 151 from the left.
        val cardWidth = (contentWidth - 2f) / 2f
        // chunked(2) pairs courses by row, so an odd count leaves the last row with a single left
        // card.
        shown.chunked(2).forEachIndexed { rowIndex, pair ->
            val rowTop = listTop + rowIndex * (metrics.rowHeightDp.toFloat() + metrics.rowGapDp.toFloat())
            pair.forEachIndexed { columnIndex, course ->
                val cardLeft = left + columnIndex * (cardWidth + 2f)
                drawWidgetCard(ctx, cardLeft, rowTop, cardWidth, metrics.rowHeightDp.toFloat(), metrics.rowCornerRadiusDp.toFloat())
                drawCourseRow(ctx, course, cardLeft, rowTop, cardWidth, metrics.rowHeightDp.toFloat(), metrics.indicatorHeightDp, compactStyle(metrics.textScale), showSectionTime)
            }
        }
    } else {
        shown.forEachIndexed { index, course ->
            val rowTop = listTop + index * (metrics.rowHeightDp.toFloat() + metrics.rowGapDp.toFloat())
            drawWidgetCard(ctx, left, rowTop, contentWidth, metrics.rowHeightDp.toFloat(), metrics.rowCornerRadiusDp.toFloat())
            drawCourseRow(ctx, course, left, rowTop, contentWidth, metrics.rowHeightDp.toFloat(), metrics.indicatorHeightDp, listStyle(metrics.textScale), showSectionTime)
        }
    }
}

/**
 * Lays out the small square widget with at most two course cards, regardless of a larger maxRows.
 */
private fun DrawScope.drawTodaySquare(
    ctx: WidgetDrawContext,
    data: WidgetPreviewData,
    widgetSize: WidgetSize,
    maxRows: Int,
) {
    val metrics = awCoursesMetrics(AwSize(widgetSize.widthDp, widgetSize.heightDp), true, data.todayCourses.size, 1f)
    val shown = data.todayCourses.take(maxRows.coerceIn(1, 2))
    val left = metrics.horizontalPaddingDp.toFloat()
    val top = metrics.verticalPaddingDp.toFloat()
    val contentWidth = widgetSize.widthDp - metrics.horizontalPaddingDp.toFloat() * 2
    drawWidgetText(ctx, data.title, left, top + (metrics.headerHeightDp.toFloat() - 15f * metrics.textScale) / 2f, 15f * metrics.textScale, ctx.primary, bold = true, maxWidthDp = contentWidth * 0.60f)
    drawWidgetText(ctx, data.subtitle, widgetSize.widthDp - metrics.horizontalPaddingDp.toFloat(), top + (metrics.headerHeightDp.toFloat() - 11f * metrics.textScale) / 2f, 11f * metrics.textScale, ctx.secondary, align = WidgetTextAlign.End, maxWidthDp = contentWidth * 0.36f)
    val listTop = top + metrics.headerHeightDp.toFloat() + 4f
    if (shown.isEmpty()) {
        drawWidgetText(ctx, data.emptyText.ifBlank { "今天没有课" }, widgetSize.widthDp / 2f, listTop + 12f, 12f * metrics.textScale, ctx.secondary, align = WidgetTextAlign.Center, maxWidthDp = contentWidth)
        return
    }
    shown.forEachIndexed { index, course ->
        val rowTop = listTop + index * (metrics.rowHeightDp.toFloat() + metrics.rowGapDp.toFloat())
        drawWidgetCard(ctx, left, rowTop, contentWidth, metrics.rowHeightDp.toFloat(), metrics.rowCornerRadiusDp.toFloat())
        // showSectionTime is forced to true here, so the start time always joins the detail line
        // when it is non-blank.
        drawCourseRow(ctx, course, left, rowTop, contentWidth, metrics.rowHeightDp.toFloat(), metrics.indicatorHeightDp, squareStyle(metrics.textScale), true)
    }
}

/**
 * Lays out the today/tomorrow widget as two equal columns with no gap between them, each with its
 * own day heading, cards or empty message.
 */
private fun DrawScope.drawTodayTomorrow(
    ctx: WidgetDrawContext,
    data: WidgetPreviewData,
    widgetSize: WidgetSize,
    maxRows: Int,
    showSectionTime: Boolean,
) {
    val metrics = awTodayTomorrowMetrics(AwSize(widgetSize.widthDp, widgetSize.heightDp), 1f)
    val left = metrics.horizontalPaddingDp.toFloat()
    val top = metrics.verticalPaddingDp.toFloat()
    val contentWidth = widgetSize.widthDp - metrics.horizontalPaddingDp.toFloat() * 2
    val columnWidth = contentWidth / 2f
    drawWidgetText(ctx, data.title, left, top + (metrics.headerHeightDp.toFloat() - 16f * metrics.textScale) / 2f, 16f * metrics.textScale, ctx.primary, bold = true, maxWidthDp = contentWidth * 0.60f)
    drawWidgetText(ctx, data.subtitle, widgetSize.widthDp - metrics.horizontalPaddingDp.toFloat(), top + (metrics.headerHeightDp.toFloat() - 13f * metrics.textScale) / 2f, 13f * metrics.textScale, ctx.secondary, align = WidgetTextAlign.End, maxWidthDp = contentWidth * 0.36f)
    val listTop = top + metrics.headerHeightDp.toFloat() + 4f
    listOf(left, left + columnWidth).forEachIndexed { columnIndex, x ->
        val courses = if (columnIndex == 0) data.todayCourses else data.tomorrowCourses
        val title = if (columnIndex == 0) "今天" else "明天"
        drawWidgetText(ctx, title, x, listTop, 12f * metrics.textScale, ctx.primary, bold = true, maxWidthDp = columnWidth)
        val rowTop = listTop + metrics.dayHeaderHeightDp.toFloat() + 3f
        // Rows per column are clamped to 1..metrics.maxCoursesPerDay. coerceIn throws when that
        // range is empty, so maxCoursesPerDay must be at least 1.
        val shown = courses.take(maxRows.coerceIn(1, metrics.maxCoursesPerDay))
        if (shown.isEmpty()) {
            // The empty message is centred within its column, not the widget. The two columns can
            // therefore show independent empty states.
            drawWidgetText(ctx, data.emptyText.ifBlank { "没有课" }, x + columnWidth / 2f, rowTop + 8f, 10.5f * metrics.textScale, ctx.secondary, align = WidgetTextAlign.Center, maxWidthDp = columnWidth)
        } else {
            shown.forEachIndexed { index, course ->
                val cardTop = rowTop + index * (metrics.rowHeightDp.toFloat() + metrics.rowGapDp.toFloat())
                drawWidgetCard(ctx, x, cardTop, columnWidth, metrics.rowHeightDp.toFloat(), metrics.rowCornerRadiusDp.toFloat())
                // The indicator bar is the row height minus 12, kept within 12..42. For example, a
                // 40 dp row gives 28 and a 20 dp row gives 12.
                drawCourseRow(ctx, course, x, cardTop, columnWidth, metrics.rowHeightDp.toFloat(), (metrics.rowHeightDp - 12).coerceIn(12, 42), tomorrowStyle(metrics.textScale), showSectionTime)
            }
        }
    }
}

/**
 * Draws the week grid: a narrow period-label column, then 7 equal day columns. A header row
 * highlights today, and a body of five fixed rows highlights the current big section.
 */
private fun DrawScope.drawWeek(
    ctx: WidgetDrawContext,
    data: WidgetPreviewData,
    widgetSize: WidgetSize,
) {
    val metrics = awWeekMetrics(AwSize(widgetSize.widthDp, widgetSize.heightDp), 1f)
    val left = metrics.paddingDp.toFloat()
    val top = metrics.paddingDp.toFloat()
    val contentWidth = widgetSize.widthDp - metrics.paddingDp.toFloat() * 2
    val labelWidth = metrics.periodLabelWidthDp.toFloat()
    // The seven day columns split what remains after the label column. For example, contentWidth
    // 320 and labelWidth 26 give 42 dp each.
    val columnWidth = (contentWidth - labelWidth) / 7f
    drawWidgetText(ctx, data.title, left, top + (metrics.headerHeightDp.toFloat() - 16f * metrics.textScale) / 2f, 16f * metrics.textScale, ctx.primary, bold = true, maxWidthDp = contentWidth * 0.60f)
    drawWidgetText(ctx, data.subtitle, widgetSize.widthDp - metrics.paddingDp.toFloat(), top + (metrics.headerHeightDp.toFloat() - 13f * metrics.textScale) / 2f, 13f * metrics.textScale, ctx.secondary, align = WidgetTextAlign.End, maxWidthDp = contentWidth * 0.36f)
    val headerTop = top + metrics.headerHeightDp.toFloat() + 4f
    val headerCenterY = headerTop + metrics.dayHeaderHeightDp.toFloat() / 2f
    (1..7).forEach { day ->
        val x = left + labelWidth + (day - 1) * columnWidth
        // The today column is highlighted only when week data exists and its todayDay matches. A
        // null week leaves every header in the normal colour.
        val isToday = data.week?.todayDay == day
        if (isToday) {
            drawRect(ctx.accent, topLeft = Offset(x * density, headerTop * density), size = Size(columnWidth * density, metrics.dayHeaderHeightDp.toFloat() * density))
        }
        drawWidgetText(ctx, day.chineseWeekdayShort(), x + columnWidth / 2f, headerCenterY - 5f * metrics.textScale, 9.5f * metrics.textScale, if (isToday) ctx.onAccent else ctx.primary, bold = true, align = WidgetTextAlign.Center, maxWidthDp = columnWidth)
    }

    val bodyTop = headerTop + metrics.dayHeaderHeightDp.toFloat()
    // The body always has five rows filling the height left below the day header, independent of
    // how many big sections the data holds. Cells past the fifth are never read.
    val rowHeight = (widgetSize.heightDp - metrics.paddingDp.toFloat() - bodyTop) / 5f
    repeat(5) { row ->
        val rowTop = bodyTop + row * rowHeight
        val isCurrentRow = data.week?.currentRow == row + 1
        if (isCurrentRow) {
            // The current-row marker is a 16 dp pill centred on the row inside the label column, 2
            // dp narrower than that column.
            drawRoundRect(ctx.accent, topLeft = Offset(left * density, (rowTop + rowHeight / 2f - 8f) * density), size = Size((labelWidth - 2f) * density, 16f * density), cornerRadius = CornerRadius(6f * density))
        }
        drawWidgetText(
            ctx,
            text = (row + 1).toString(),
            x = left + labelWidth / 2f,
            y = rowTop + rowHeight / 2f - 4f * metrics.textScale,
            sizeSp = 8.5f * metrics.textScale,
            color = if (isCurrentRow) ctx.onAccent else ctx.secondary,
            bold = true,
            align = WidgetTextAlign.Center,
            maxWidthDp = labelWidth,
        )
        repeat(7) { day ->
            val course = data.week?.days?.getOrNull(day)?.getOrNull(row) ?: return@repeat
            val x = left + labelWidth + day * columnWidth
            // Keeps the course colour's RGB and replaces its alpha with 0xCD (205 of 255, about
            // 80% opaque). The text colour is then picked for readability against that translucent
            // fill.
            val fill = awCourseColor(course.colorIndex) and 0x00FFFFFF or 0xCD000000.toInt()
            val color = Color(awReadableTextColor(fill))
            drawRect(Color(fill), topLeft = Offset(x * density, rowTop * density), size = Size(columnWidth * density, rowHeight * density))
            drawWidgetText(ctx, course.name, x + columnWidth / 2f, rowTop + rowHeight / 2f - 6f * metrics.textScale, 8.6f * metrics.textScale, color, bold = true, align = WidgetTextAlign.Center, maxWidthDp = columnWidth - 2f)
            if (course.bigStart && course.location.isNotBlank()) {
                // The location line sits just below the centred name, at reduced alpha. It is
                // drawn only for cells marked as the start of a big section and when a location
                // exists.
                drawWidgetText(ctx, course.location, x + columnWidth / 2f, rowTop + rowHeight / 2f + 4f * metrics.textScale, 7.2f * metrics.textScale, color.copy(alpha = 0.74509805f), align = WidgetTextAlign.Center, maxWidthDp = columnWidth - 2f)
            }
        }
    }
}

/**
 * Draws the assistant widget. The top half holds the status word, course name, countdown, detail
 * and time range. A divider and a lower block follow with the day counts and the week subtitle.
 */
private fun DrawScope.drawAssistant(
    ctx: WidgetDrawContext,
    data: WidgetPreviewData,
    widgetSize: WidgetSize,
) {
    val metrics = awAssistantMetrics(AwSize(widgetSize.widthDp, widgetSize.heightDp), 1f)
    // A missing assistant block is drawn as a default WidgetPreviewAssistant instead of failing.
    val assistant = data.assistant ?: WidgetPreviewAssistant()
    val left = metrics.horizontalPaddingDp.toFloat()
    val top = metrics.verticalPaddingDp.toFloat()
    val contentWidth = widgetSize.widthDp - metrics.horizontalPaddingDp.toFloat() * 2
    val topHeight = (widgetSize.heightDp - metrics.verticalPaddingDp.toFloat() * 2) / 2f
    val primarySize = measureWidgetText(ctx, assistant.activity, 19f * metrics.textScale, contentWidth * 0.34f)
    // Heights are measured before drawing so the two top lines can be placed from the bottom of
    // the top half upward. For example, topHeight 60, activity height 25 and detail height 17 put
    // primaryTop at top + 12.
    val detailSize = measureWidgetText(ctx, assistant.detail, 13f * metrics.textScale, contentWidth * 0.62f)
    // 主行与详情行整体底部对齐到上半区的下边缘
    val primaryTop = top + topHeight - (primarySize.height + 6f + detailSize.height)
    val detailTop = primaryTop + primarySize.height + 6f
    drawWidgetText(ctx, assistant.activity, left, primaryTop, 19f * metrics.textScale, ctx.accent, bold = true, maxWidthDp = contentWidth * 0.34f)
    // The course name starts 8 dp after the measured status word. This follows that word's
    // measured width at normal weight, while the word itself is drawn bold.
    drawWidgetText(ctx, assistant.course, left + primarySize.width + 8f, primaryTop, 19f * metrics.textScale, ctx.primary, bold = true, maxWidthDp = contentWidth * 0.40f)
    drawWidgetText(ctx, assistant.countdown, widgetSize.widthDp - metrics.horizontalPaddingDp.toFloat(), primaryTop, 16f * metrics.textScale, ctx.accent, bold = true, align = WidgetTextAlign.End, maxWidthDp = contentWidth * 0.42f)
    drawWidgetText(ctx, assistant.detail, left, detailTop, 13f * metrics.textScale, ctx.secondary, maxWidthDp = contentWidth * 0.62f)
    drawWidgetText(ctx, assistant.timeRange, widgetSize.widthDp - metrics.horizontalPaddingDp.toFloat(), detailTop, 13f * metrics.textScale, ctx.secondary, align = WidgetTextAlign.End, maxWidthDp = contentWidth * 0.34f)
    // The 1 dp divider sits 14 dp below the top half, and the lower block starts 29 dp below it.
    drawRect(ctx.divider, topLeft = Offset(left * density, (top + topHeight + 14f) * density), size = Size(contentWidth * density, 1f * density))
    val secondaryTop = top + topHeight + 29f
    drawWidgetText(ctx, assistant.count, left, secondaryTop, 17f * metrics.textScale, ctx.primary, bold = true, maxWidthDp = contentWidth)
    // The subtitle is placed one estimated line height (17 × textScale) plus 6 dp under the count
    // line.
    drawWidgetText(ctx, data.subtitle, left, secondaryTop + 17f * metrics.textScale + 6f, 14f * metrics.textScale, ctx.secondary, maxWidthDp = contentWidth)
}

/**
 * Row style for list cards: the widest time column and a detail line taken from the course's own
 * detail text.
 */
private fun listStyle(textScale: Float) = WidgetRowStyle(
    contentPadding = 10f,
    timeColumnWidth = 40f,
    indicatorWidth = 3f,
    indicatorGap = 8f,
    nameSp = 14f * textScale,
    detailSp = 10f * textScale,
    startSp = 12f * textScale,
    endSp = 9f * textScale,
    showTimeColumn = true,
    detailMode = WidgetDetailMode.CourseDetail,
)

/**
 * Narrower variant of the list style for the half-width today/tomorrow columns. Start and end
 * times use the same size.
 */
private fun tomorrowStyle(textScale: Float) = WidgetRowStyle(
    contentPadding = 6f,
    timeColumnWidth = 32f,
    indicatorWidth = 3f,
    indicatorGap = 7f,
    nameSp = 12.4f * textScale,
    detailSp = 9.4f * textScale,
    startSp = 10f * textScale,
    endSp = 10f * textScale,
    showTimeColumn = true,
    detailMode = WidgetDetailMode.CourseDetail,
)

/**
 * Square and compact styles have no time column. The detail line is built from the start time and
 * location instead.
 */
private fun squareStyle(textScale: Float) = WidgetRowStyle(
    contentPadding = 8f,
    timeColumnWidth = 0f,
    indicatorWidth = 3f,
    indicatorGap = 7f,
    nameSp = 13f * textScale,
    detailSp = 10f * textScale,
    startSp = 10f * textScale,
    endSp = 9f * textScale,
    showTimeColumn = false,
    detailMode = WidgetDetailMode.StartAndLocation,
)

private fun compactStyle(textScale: Float) = WidgetRowStyle(
    contentPadding = 7f,
    timeColumnWidth = 0f,
    indicatorWidth = 3f,
    indicatorGap = 7f,
    nameSp = 13f * textScale,
    detailSp = 10f * textScale,
    startSp = 10f * textScale,
    endSp = 9f * textScale,
    showTimeColumn = false,
    detailMode = WidgetDetailMode.StartAndLocation,
)

/**
 * Lays out one course card from left to right: padding, an optional start/end time column, a
 * coloured indicator bar, then the name over a detail line. The text is clipped so it ends 4 dp
 * before the card's right edge.
 */
private fun DrawScope.drawCourseRow(
    ctx: WidgetDrawContext,
    course: WidgetPreviewCourse,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    indicatorHeight: Int,
    style: WidgetRowStyle,
    showSectionTime: Boolean,
) {
    var cursor = left + style.contentPadding
    // The time column appears only when the style has one and the caller allows section times.
    // Otherwise the indicator moves left into its place.
    val hasTimeColumn = style.showTimeColumn && showSectionTime
    if (hasTimeColumn) {
        cursor += style.timeColumnWidth
    }
    val indicatorLeft = cursor
    cursor += style.indicatorWidth + style.indicatorGap
    val textLeft = cursor
    // For example, a card at left 12 and width 300 with list style and times shown puts the
    // indicator at 62 and text at 73, leaving 235 dp for text.
    val textWidth = (left + width) - cursor - 4f
    if (hasTimeColumn) {
        // Line heights are estimated as 1.2 × the font size. The two time lines are centred as a
        // block, and the end time starts one estimated line below the start.
        val timeTotalHeight = style.startSp * 1.2f + style.endSp * 1.2f
        val timeTop = top + (height - timeTotalHeight) / 2f
        drawWidgetText(ctx, course.startTime, left + style.contentPadding + style.timeColumnWidth / 2f, timeTop, style.startSp, ctx.primary, bold = true, align = WidgetTextAlign.Center, maxWidthDp = style.timeColumnWidth)
        drawWidgetText(ctx, course.endTime, left + style.contentPadding + style.timeColumnWidth / 2f, timeTop + style.startSp * 1.2f, style.endSp, ctx.secondary, align = WidgetTextAlign.Center, maxWidthDp = style.timeColumnWidth)
    }
    val indicatorColor = Color(awCourseColor(course.colorIndex))
    // The indicator is vertically centred in the card. Its corner radius is half its width, which
    // rounds its ends fully.
    drawRoundRect(indicatorColor, topLeft = Offset(indicatorLeft * density, (top + (height - indicatorHeight) / 2f) * density), size = Size(style.indicatorWidth * density, indicatorHeight * density), cornerRadius = CornerRadius(style.indicatorWidth / 2f * density))
    val textTotalHeight = style.nameSp * 1.2f + style.detailSp * 1.2f
    val textTop = top + (height - textTotalHeight) / 2f
    drawWidgetText(ctx, course.name, textLeft, textTop, style.nameSp, ctx.primary, bold = true, maxWidthDp = textWidth)

    // CourseDetail uses the prepared detail text. StartAndLocation joins the non-blank parts with
    // " · ", so a course with start "08:00" and no location shows just "08:00". The start time is
    // dropped when showSectionTime is false.
    val detailText = when (style.detailMode) {
        WidgetDetailMode.CourseDetail -> course.detail
        WidgetDetailMode.StartAndLocation -> listOfNotNull(
            course.startTime.takeIf { showSectionTime && it.isNotBlank() },
            course.location.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
    }
    drawWidgetText(ctx, detailText, textLeft, textTop + style.nameSp * 1.2f, style.detailSp, ctx.secondary, maxWidthDp = textWidth)
}

// 副页眉：返回键 + 标题 + 副标题 + 可选徽章与尾部内容
@Composable
fun WidgetTopBar(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    badgeText: String? = null,
    badgeKind: DsBadgeKind? = DsBadgeKind.Neutral,
    trailing: (@Composable () -> Unit)? = null,
) {
    // A top bar row with a circular back button, a title block that takes all spare width, then an
    // optional badge and trailing content pushed to the right end.
    val haptic = rememberDsHaptic()
    val arrowTone = DsColor.textTitle
    Row(
        modifier = modifier.fillMaxWidth().dsTopBar(58.dp).dsSafeHorizontal()
            .padding(start = 10.dp, end = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ia = remember { MutableInteractionSource() }
        // The back button disables the click indication and signals the press with a haptic pulse,
        // which fires before onBack runs.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(DsShapes.pill)
                .background(DsColor.glass)
                .border(DsElevation.hairline, DsColor.glassBorder, DsShapes.pill)
                .clickable(interactionSource = ia, indication = null) { haptic(DsHapticType.VirtualKey); onBack() },
            contentAlignment = Alignment.Center,
        ) {
            // The arrow is three strokes in a 20 dp box: two chevron arms meeting at 6% width and
            // mid-height, plus a shaft to 94% width. Stroke width scales at 9% of the box.
            Canvas(modifier = Modifier.size(20.dp)) {
                val w = size.width
                drawLine(arrowTone, Offset(w * 0.30f, w * 0.28f), Offset(w * 0.06f, w * 0.5f), strokeWidth = w * 0.09f)
                drawLine(arrowTone, Offset(w * 0.06f, w * 0.5f), Offset(w * 0.30f, w * 0.72f), strokeWidth = w * 0.09f)
                drawLine(arrowTone, Offset(w * 0.06f, w * 0.5f), Offset(w * 0.94f, w * 0.5f), strokeWidth = w * 0.09f)
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the title block absorb the remaining width, so long titles truncate to
        // one line instead of pushing the badge off screen.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            DsText(title, DsType.pageTitle, maxLines = 1)
            DsText(subtitle, DsType.helper.copy(fontSize = 11.sp), maxLines = 1)
        }
        // The 8 dp spacer after the badge separates it from trailing content. It is added even
        // when no trailing content follows.
        if (badgeText != null) {
            DsBadge(badgeText, badgeKind)
            Spacer(Modifier.width(8.dp))
        }
        if (trailing != null) trailing()
    }
}

// 副页眉行动按钮：主按钮是实心品牌，次按钮是品牌软底
@Composable
fun WidgetTopBarAction(label: String, onClick: () -> Unit, primary: Boolean = false) {
    // A pill action whose fill and text colour swap on primary: solid brand with on-brand text, or
    // soft brand with brand text. A press gives the confirm haptic before onClick.
    val haptic = rememberDsHaptic()
    val ia = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .clip(DsShapes.pill)
            .background(if (primary) DsColor.primary else DsColor.primarySoft)
            .clickable(interactionSource = ia, indication = null) { haptic(DsHapticType.Confirm); onClick() }
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        DsText(label, DsType.badge.copy(color = if (primary) DsColor.onPrimary else DsColor.primary, fontSize = 12.sp), maxLines = 1)
    }
}

/**
 * A centred one-line message shown while widget data loads, with a default read-in notice.
 */
@Composable
fun WidgetLoadingState(message: String = "正在读取小组件数据…") {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DsText(message, DsType.helper)
    }
}

/**
 * Empty state shown when no widget styles can be listed, with a brand-tinted round glyph, a
 * heading and a hint to load a timetable first.
 */
@Composable
fun WidgetEmptyState() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 空状态图标：品牌软底圆形容器 + 品牌色字符
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(DsShapes.pill)
                .background(DsColor.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            DsText("组", DsType.pageTitle.copy(color = DsColor.primary), maxLines = 1)
        }
        Spacer(Modifier.height(16.dp))
        DsText("还没有可用的小组件", DsType.title)
        Spacer(Modifier.height(8.dp))
        DsText("载入课表后，这里会列出全部支持的小组件款式。", DsType.helper)
    }
}

/**
 * Error state with a round warning glyph in error tones over a heading and the given message.
 */
@Composable
fun WidgetErrorState(message: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(DsShapes.pill)
                .background(DsColor.errorSoft),
            contentAlignment = Alignment.Center,
        ) {
            DsText("!", DsType.pageTitle.copy(color = DsColor.error), maxLines = 1)
        }
        Spacer(Modifier.height(16.dp))
        DsText("小组件数据读取失败", DsType.title)
        Spacer(Modifier.height(8.dp))
        // A blank message falls back to a "please try again later" hint, so the helper line is
        // never empty.
        DsText(message.ifBlank { "请稍后重试" }, DsType.helper.copy(color = DsColor.errorText))
    }
}
