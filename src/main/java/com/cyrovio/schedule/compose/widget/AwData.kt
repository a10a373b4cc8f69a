package com.cyrovio.schedule.compose.widget

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.domain.BigSectionPlan
import com.cyrovio.schedule.core.domain.BigSectionPlanner
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.WidgetContentKind
import com.cyrovio.schedule.core.domain.WidgetEntry
import com.cyrovio.schedule.core.domain.WidgetRotation
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.Exam
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.pow

/*
 * 桌面小组件的数据与度量：快照读取、某日条目、行文本、配色与按尺寸的布局度量。
 * AwRenderer（RemoteViews）与 WidgetPreviewSurface（应用内预览）共用。
 */

/**
 * [date] 要上的课：节假日停课、调休按被补那天的课表；周次由快照的当前周推算。
 * 未设开学日期（week 为 null）时不按周过滤；课程未列周次也视为每周都上。
 */
internal fun awCoursesForDate(snapshot: AwSnapshot, date: LocalDate): List<Course> {
    val entry = snapshot.holidays?.entryFor(date)
    val teachingDate = when {
        entry == null -> date
        entry.type == HolidayStore.Type.MAKEUP_CLASS -> entry.sourceDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        else -> null
    } ?: return emptyList()
    val week = snapshot.week?.let { it + weeksBetween(LocalDate.now(), teachingDate) }
    return snapshot.courses
        .filter { it.day == teachingDate.dayOfWeek.value && (week == null || it.weeks.isEmpty() || week in it.weeks) }
        .sortedBy { it.startSection }
}

private fun weeksBetween(from: LocalDate, to: LocalDate): Int {
    fun monday(d: LocalDate) = d.minusDays((d.dayOfWeek.value - 1).toLong())
    return Math.floorDiv(ChronoUnit.DAYS.between(monday(from), monday(to)), 7L).toInt()
}

/** 某日的全部条目（考试、日程、课程）；当天的条目去掉已结束的。 */
internal fun awEntries(snapshot: AwSnapshot, date: LocalDate, now: LocalTime): List<WidgetEntry<AwContent>> {
    val today = date == LocalDate.now()
    val courses = awCoursesForDate(snapshot, date).let { if (today) AwRotation.upcoming(snapshot, it, now) else it }
        .map { WidgetEntry<AwContent>(WidgetContentKind.COURSE, AwContent.CourseItem(it), awCourseStart(snapshot, it), awCourseEnd(snapshot, it)) }
    val all = awExamEntries(snapshot, date) + awEventEntries(snapshot, date) + courses
    return if (today) WidgetRotation.unfinished(all, now) else all
}

/** 考试时间形如 `2025-01-10 09:00-11:00`：取日期与前两个时刻。 */
internal fun awExamTime(exam: Exam): AwExamTime {
    val date = Regex("""(\d{4})-(\d{1,2})-(\d{1,2})""").find(exam.examTime)?.destructured?.let { (y, m, d) ->
        runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()) }.getOrNull()
    }
    val times = Regex("""(?<!\d)(\d{1,2}):(\d{2})""").findAll(exam.examTime).mapNotNull { awParseTime(it.value) }.toList()
    return AwExamTime(date, times.getOrNull(0), times.getOrNull(1))
}

internal fun awExamEntries(snapshot: AwSnapshot, date: LocalDate): List<WidgetEntry<AwContent>> =
    snapshot.exams.mapNotNull { exam ->
        val time = awExamTime(exam)
        if (time.date != date) null else WidgetEntry<AwContent>(WidgetContentKind.EXAM, AwContent.ExamItem(exam), time.start, time.end)
    }

internal fun awEventEntries(snapshot: AwSnapshot, date: LocalDate): List<WidgetEntry<AwContent>> =
    snapshot.events.filter { it.date == date.toString() }.map { event ->
        WidgetEntry<AwContent>(WidgetContentKind.EVENT, AwContent.EventItem(event), awParseTime(event.startTime), awParseTime(event.endTime))
    }

internal fun hasExamOrEvent(snapshot: AwSnapshot, date: LocalDate): Boolean =
    awExamEntries(snapshot, date).isNotEmpty() || awEventEntries(snapshot, date).isNotEmpty()

/**
 * 一行要显示的文本。[compact] 时详情为「开始时刻 · 地点」；[dayOffset] 非 0（明天）时不算倒计时；
 * [markNext] 时进行中的条目在详情前标「进行中」。
 */
internal fun awContentRow(
    snapshot: AwSnapshot,
    entry: WidgetEntry<AwContent>,
    now: LocalTime,
    compact: Boolean,
    dayOffset: Int = 0,
    markNext: Boolean = true,
): AwContentRow {
    val start = entry.start
    val end = entry.end
    val (title, detail, color) = when (val item = entry.payload) {
        is AwContent.CourseItem -> Triple(
            awCourseName(item.course),
            if (compact) listOf(awTimeText(start), awLocation(snapshot, item.course)).filter { it.isNotBlank() }.joinToString(" · ")
            else awCourseDetail(snapshot, item.course),
            awCourseColor(item.course.colorIndex),
        )
        is AwContent.ExamItem -> Triple(
            item.exam.courseName.ifBlank { "考试" } + " 考试",
            listOf(if (compact) awTimeText(start) else "", item.exam.location, item.exam.seatNumber.takeIf { it.isNotBlank() }?.let { "座位 $it" }.orEmpty())
                .filter { it.isNotBlank() }.joinToString(" · "),
            EXAM_COLOR,
        )
        is AwContent.EventItem -> Triple(
            item.event.title.ifBlank { "日程" },
            listOf(if (compact) awTimeText(start) else "", item.event.location.orEmpty(), item.event.remark.orEmpty())
                .filter { it.isNotBlank() }.joinToString(" · "),
            EVENT_COLOR,
        )
    }
    val running = dayOffset == 0 && start != null && end != null && !now.isBefore(start) && now.isBefore(end)
    val countdown = when {
        dayOffset != 0 || start == null -> ""
        running -> "${Duration.between(now, end).toMinutes().coerceAtLeast(0)} 分钟后结束"
        start.isAfter(now) -> "${Duration.between(now, start).toMinutes()} 分钟后"
        else -> ""
    }
    return AwContentRow(
        title = title,
        detail = if (running && markNext) listOf("进行中", detail).filter { it.isNotBlank() }.joinToString(" · ") else detail,
        startText = awTimeText(start),
        endText = awTimeText(end),
        countdown = countdown,
        color = color,
    )
}

/* ---- 课程文本 ---- */

internal fun awCourseName(course: Course): String = course.name.ifBlank { "课程" }

internal fun awLocation(snapshot: AwSnapshot, course: Course): String =
    if (snapshot.showLocation) course.position.trim() else ""

internal fun awCourseDetail(snapshot: AwSnapshot, course: Course): String =
    listOf(awLocation(snapshot, course), if (snapshot.showTeacher) course.teacher.trim() else "")
        .filter { it.isNotBlank() }.joinToString(" · ")

/** 第 [section] 节的开始 / 结束时刻文本（HH:mm）；作息里没有该节时为空串。 */
internal fun awStartTime(snapshot: AwSnapshot, section: Int): String =
    awTimeText(awParseTime(PeriodTimeline.slotFor(snapshot.slots, section)?.startTime))

internal fun awEndTime(snapshot: AwSnapshot, section: Int): String =
    awTimeText(awParseTime(PeriodTimeline.slotFor(snapshot.slots, section)?.endTime))

internal fun awCourseStart(snapshot: AwSnapshot, course: Course): LocalTime? = awParseTime(awStartTime(snapshot, course.startSection))

internal fun awCourseEnd(snapshot: AwSnapshot, course: Course): LocalTime? = awParseTime(awEndTime(snapshot, course.endSection))

internal fun awParseTime(text: String?): LocalTime? = PeriodTimeline.parseClock(text)

private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

internal fun awTimeText(time: LocalTime?): String = time?.format(HM).orEmpty()

internal fun awBigSectionPlan(snapshot: AwSnapshot): BigSectionPlan =
    BigSectionPlanner.resolve(snapshot.slots, snapshot.courses.maxOfOrNull { maxOf(it.startSection, it.endSection) } ?: 0)

/* ---- 配色 ---- */

private const val EXAM_COLOR = 0xFFD65A5A.toInt()
private const val EVENT_COLOR = 0xFF5B8DEF.toInt()

/** 与课表海报相同的八种课程色（饱和色，作指示条与周视图格底）。 */
private val COURSE_COLORS = intArrayOf(
    0xFF9E304B.toInt(), 0xFF1565C0.toInt(), 0xFF2E7D32.toInt(), 0xFFE65100.toInt(),
    0xFF6A1B9A.toInt(), 0xFF00695C.toInt(), 0xFFC62828.toInt(), 0xFF4527A0.toInt(),
)

internal fun awCourseColor(colorIndex: Int): Int = COURSE_COLORS[Math.floorMod(colorIndex, COURSE_COLORS.size)]

/** sRGB 相对亮度（0..1），不计透明度。 */
internal fun awRelativeLuminance(color: Int): Double {
    fun channel(v: Int): Double {
        val c = v / 255.0
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }
    return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color)) + 0.0722 * channel(Color.blue(color))
}

/** 在 [background] 上可读的文字色：亮底用深色，暗底用白色。 */
internal fun awReadableTextColor(background: Int): Int =
    if (awRelativeLuminance(background) > 0.4) 0xFF1B263B.toInt() else Color.WHITE

/** 主文字色：按玻璃背景的平均亮度取深色或浅色。 */
internal fun awPrimary(luminance: Double): Int = if (luminance > 0.5) 0xFF1B263B.toInt() else 0xFFF4F6FA.toInt()

internal fun awSecondary(luminance: Double): Int = if (luminance > 0.5) 0xA61B263B.toInt() else 0xB3F4F6FA.toInt()

internal fun awAccent(dark: Boolean): Int = if (dark) 0xFF7A9CCD.toInt() else 0xFF3D5A80.toInt()

/* ---- 度量 ---- */

/** 尺寸相对基准尺寸的缩放，再抵消系统字号缩放，夹在 0.75..1.25。 */
private fun textScale(size: AwSize, baseW: Int, baseH: Int, fontScale: Float): Float {
    val bySize = minOf(size.widthDp.toFloat() / baseW, size.heightDp.toFloat() / baseH)
    return (bySize / fontScale.coerceIn(0.85f, 1.3f)).coerceIn(0.75f, 1.25f)
}

internal fun awCoursesMetrics(size: AwSize, compact: Boolean, count: Int, fontScale: Float): AwCoursesMetrics {
    val scale = textScale(size, if (compact) 160 else 320, 160, fontScale)
    val hPad = if (compact) 12 else 14
    val vPad = if (compact) 10 else 12
    val header = (24 * scale).toInt().coerceIn(20, 30)
    val gap = 4
    val available = size.heightDp - vPad * 2 - header - 4
    if (compact) {
        val rowHeight = ((available - gap) / 2).coerceIn(30, 52)
        return AwCoursesMetrics(hPad, vPad, header, gap, rowHeight, 2, 2, false, (rowHeight - 14).coerceIn(14, 36), 12, scale)
    }
    val rowHeight = (44 * scale).toInt().coerceIn(34, 52)
    val rows = ((available + gap) / (rowHeight + gap)).coerceIn(1, 4)
    // Too many items for the list and enough width: two cards per row.
    val grid = count > rows && size.widthDp >= 240
    val maxCourses = if (grid) rows * 2 else rows
    return AwCoursesMetrics(hPad, vPad, header, gap, rowHeight, rows, maxCourses, grid, (rowHeight - 14).coerceIn(14, 38), 12, scale)
}

internal fun awTodayTomorrowMetrics(size: AwSize, fontScale: Float): AwTodayTomorrowMetrics {
    val scale = textScale(size, 320, 160, fontScale)
    val header = (24 * scale).toInt().coerceIn(20, 30)
    val dayHeader = (18 * scale).toInt().coerceIn(14, 22)
    val rowHeight = (40 * scale).toInt().coerceIn(30, 48)
    val gap = 4
    val available = size.heightDp - 12 * 2 - header - 4 - dayHeader - 3
    val perDay = ((available + gap) / (rowHeight + gap)).coerceIn(1, 4)
    return AwTodayTomorrowMetrics(14, 12, header, dayHeader, gap, rowHeight, perDay, 10, 32, scale)
}

internal fun awWeekMetrics(size: AwSize, fontScale: Float): AwWeekMetrics {
    val scale = textScale(size, 320, 320, fontScale)
    return AwWeekMetrics(10, (24 * scale).toInt().coerceIn(20, 30), (18 * scale).toInt().coerceIn(14, 22), 16, scale)
}

internal fun awAssistantMetrics(size: AwSize, fontScale: Float): AwAssistantMetrics =
    AwAssistantMetrics(16, 14, textScale(size, 320, 160, fontScale))

/* ---- 尺寸与响应式 RemoteViews ---- */

/**
 * 小组件实例当前可能的尺寸：Android 12+ 取宿主给出的尺寸表，否则取竖屏 (minW, maxH) 与横屏 (maxW, minH)；
 * 宿主没给时用该形态的默认尺寸。
 */
internal fun awRenderSizes(manager: AppWidgetManager, id: Int, variant: AwVariant): List<AwSize> {
    val options: Bundle? = runCatching { manager.getAppWidgetOptions(id) }.getOrNull()
    val sizes = ArrayList<AwSize>()
    if (options != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)?.forEach {
                sizes += AwSize(it.width.toInt(), it.height.toInt())
            }
        }
        if (sizes.isEmpty()) {
            val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            if (minW > 0 && maxH > 0) sizes += AwSize(minW, maxH)
            if (maxW > 0 && minH > 0) sizes += AwSize(maxW, minH)
        }
    }
    if (sizes.isEmpty()) defaultWidgetSize(variant).let { sizes += AwSize(it.widthDp, it.heightDp) }
    return sizes.filter { it.widthDp > 0 && it.heightDp > 0 }.distinct()
}

/** 按尺寸组合 RemoteViews：Android 12+ 交给宿主按尺寸挑选；更早的系统分横竖屏两份。 */
internal fun awResponsiveViews(viewMap: List<Pair<AwSize, RemoteViews>>): RemoteViews {
    if (viewMap.size == 1) return viewMap.first().second
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        return RemoteViews(viewMap.associate { (size, views) -> SizeF(size.widthDp.toFloat(), size.heightDp.toFloat()) to views })
    }
    val landscape = viewMap.maxBy { it.first.widthDp }.second
    val portrait = viewMap.maxBy { it.first.heightDp }.second
    return if (landscape === portrait) landscape else RemoteViews(landscape, portrait)
}
