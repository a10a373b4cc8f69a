/*
 * Turns a list of courses into a sized layout for a timetable image. build drops courses without
 * weeks or outside the day and section grid, turns the rest into zero-based Cells, sizes the grid
 * from the options and puts each cell in a lane so that cells clashing in time on one day sit side
 * by side. buildLabels then decides which text lines fit each placed cell, truncating them by
 * estimated display units in which wide characters count double. The result is a plain Layout
 * carrying warnings and an omitted count, and findOverlaps can check any Layout afterwards for
 * intersecting rectangles.
 */
package com.cyrovio.schedule.core.data.share

import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.model.Course
import kotlin.math.max
import kotlin.math.min

object TimetableImageSpec {
    /**
     * Fixed sizes in the same units as Options.width. The header and footer heights apply only
     * when their text is present, and cell height is clamped between MIN_CELL_HEIGHT and
     * MAX_CELL_HEIGHT.
     */
    const val HEADER_HEIGHT = 132
    const val COLUMN_LABEL_HEIGHT = 64
    const val FOOTER_HEIGHT = 72
    const val ROW_LABEL_WIDTH = 88
    const val CELL_GAP = 4
    const val CELL_PADDING = 8
    const val MIN_CELL_HEIGHT = 96
    const val MAX_CELL_HEIGHT = 220

    // Per-unit text widths and line heights used to estimate label extents.
    const val TITLE_UNIT_WIDTH = 17
    const val TITLE_LINE_HEIGHT = 30
    const val META_UNIT_WIDTH = 12
    const val META_LINE_HEIGHT = 24

    /**
     * Read by column index. Columns past the end of this list get a generated label in build.
     */
    val DEFAULT_DAY_LABELS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    enum class Theme { Light, Dark }

    enum class LabelRole { Title, Meta, Weeks }

    /**
     * When sizing the grid, width is raised to at least 320 and sectionCount and dayCount to at
     * least 1, but the day filter in build uses the raw dayCount.
     */
    data class Options(
        val theme: Theme = Theme.Light,
        val width: Int = 1080,
        val sectionCount: Int = 11,
        val dayCount: Int = 7,
        val dayLabels: List<String> = DEFAULT_DAY_LABELS,
        val includeTeacher: Boolean = true,
        val includeLocation: Boolean = true,
        val includeWeeks: Boolean = true,
        val includeFooter: Boolean = true,
        val title: String = "我的课表",
        val subtitle: String = "",
        val footer: String = "",
    )

    /**
     * dayIndex, startRow and endRow are zero-based, and endRow is inclusive.
     */
    data class Cell(
        val courseId: String,
        val dayIndex: Int,
        val startRow: Int,
        val endRow: Int,
        val title: String,
        val teacher: String,
        val location: String,
        val weeksText: String,
        val colorIndex: Int,
    )

    data class Label(
        val text: String,
        val role: LabelRole,
        val truncated: Boolean,
    )

    /**
     * The rectangle already has CELL_GAP subtracted. dropped is true when a meta or weeks line did
     * not fit the height.
     */
    data class PlacedCell(
        val cell: Cell,
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val lane: Int,
        val labels: List<Label>,
        val dropped: Boolean,
    )

    /**
     * cellWidth always equals dayWidth. Per-lane widths exist only in each PlacedCell.
     */
    data class Layout(
        val width: Int,
        val height: Int,
        val headerHeight: Int,
        val columnLabelHeight: Int,
        val rowLabelWidth: Int,
        val dayWidth: Int,
        val cellWidth: Int,
        val cellHeight: Int,
        val footerHeight: Int,
        val theme: Theme,
        val title: String,
        val subtitle: String,
        val footer: String,
        val dayLabels: List<String>,
        val sectionLabels: List<String>,
        val cells: List<PlacedCell>,
        val omittedCourses: Int,
        val warnings: List<String>,
    )

    fun build(courses: List<Course>, options: Options = Options()): Layout {
        val warnings = mutableListOf<String>()
        val cells = mutableListOf<Cell>()
        var omitted = 0
        var missingWeeks = 0
        var outOfRange = 0

        for (course in courses) {
            // Every skipped course also counts in omitted, so omitted equals missingWeeks plus
            // outOfRange.
            if (course.weeks.isEmpty()) {
                missingWeeks++
                omitted++
                continue
            }
            if (course.day !in 1..options.dayCount || course.startSection < 1 || course.endSection < course.startSection) {
                outOfRange++
                omitted++
                continue
            }
            val start = course.startSection - 1
            // The end is clamped to the grid. With 11 sections, a course in sections 10 to 13
            // becomes rows 9 to 10, while one in 12 to 13 gives start 11 and end 10 and is
            // rejected below.
            val end = min(course.endSection, options.sectionCount) - 1
            if (end < start) {
                outOfRange++
                omitted++
                continue
            }
            cells += Cell(
                courseId = course.id,
                dayIndex = course.day - 1,
                startRow = start,
                endRow = end,
                title = course.name.ifBlank { "未命名课程" },
                teacher = course.teacher,
                location = course.position,
                weeksText = weeksLabel(course.weeks),
                colorIndex = course.colorIndex,
            )
        }
        if (missingWeeks > 0) warnings += "$missingWeeks 门课程未设置周次，未显示在课表里"
        if (outOfRange > 0) warnings += "$outOfRange 门课程的星期或节次超出画布范围，未显示"

        val rows = options.sectionCount.coerceAtLeast(1)
        val columns = options.dayCount.coerceAtLeast(1)
        val width = options.width.coerceAtLeast(320)
        // With the default width 1080 and 7 days, dayWidth is (1080 - 88) / 7 = 141, and
        // cellHeight is 81, raised to 96. With the default title and an empty footer, height is
        // 132 + 64 + 11 * 96 = 1252.
        val dayWidth = ((width - ROW_LABEL_WIDTH) / columns).coerceAtLeast(24)
        val cellHeight = (dayWidth * 0.58f).toInt().coerceIn(MIN_CELL_HEIGHT, MAX_CELL_HEIGHT)
        val headerHeight = if (options.title.isNotBlank() || options.subtitle.isNotBlank()) HEADER_HEIGHT else 0
        val footerHeight = if (options.includeFooter && options.footer.isNotBlank()) FOOTER_HEIGHT else 0
        val gridTop = headerHeight + COLUMN_LABEL_HEIGHT
        val height = gridTop + rows * cellHeight + footerHeight

        val lanes = assignLanes(cells)
        val laneCount = IntArray(columns)
        // Each day divides its width by its highest lane count over the whole day, so a single
        // clash narrows every cell of that day, not only the clashing pair.
        cells.forEachIndexed { index, cell -> laneCount[cell.dayIndex] = max(laneCount[cell.dayIndex], lanes[index] + 1) }
        val placed = cells.mapIndexed { index, cell ->
            val lane = lanes[index]
            // Two clashing cells on a day 141 wide get laneWidth 70 and an item width of 66.
            val laneWidth = dayWidth / max(1, laneCount[cell.dayIndex])
            val x = ROW_LABEL_WIDTH + cell.dayIndex * dayWidth + lane * laneWidth
            val itemWidth = max(8, laneWidth - CELL_GAP)
            val y = gridTop + cell.startRow * cellHeight
            val itemHeight = max(8, (cell.endRow - cell.startRow + 1) * cellHeight - CELL_GAP)
            // Labels are fitted to the gap-reduced size, not to the full slot.
            val (labels, dropped) = buildLabels(cell, itemWidth, itemHeight, options)
            PlacedCell(cell, x, y, itemWidth, itemHeight, lane, labels, dropped)
        }

        val dayLabels = (0 until columns).map { index -> options.dayLabels.getOrElse(index) { "第${index + 1}天" } }
        val sectionLabels = (1..rows).map { "第${it}节" }
        return Layout(
            width = width,
            height = height,
            headerHeight = headerHeight,
            columnLabelHeight = COLUMN_LABEL_HEIGHT,
            rowLabelWidth = ROW_LABEL_WIDTH,
            dayWidth = dayWidth,
            cellWidth = dayWidth,
            cellHeight = cellHeight,
            footerHeight = footerHeight,
            theme = options.theme,
            title = options.title,
            subtitle = options.subtitle,
            footer = options.footer,
            dayLabels = dayLabels,
            sectionLabels = sectionLabels,
            cells = placed,
            omittedCourses = omitted,
            warnings = warnings,
        )
    }

    // Each cell takes the first lane whose last cell ends before this one starts.
    private fun assignLanes(cells: List<Cell>): IntArray {
        val lanes = IntArray(cells.size)
        val laneEnds = mutableMapOf<Int, Int>()
        var day = -1
        // Sorting by day first lets the lane table be reset on each day change. The title
        // tie-break keeps lane choice stable for cells with equal rows.
        val order = cells.indices.sortedWith(compareBy({ cells[it].dayIndex }, { cells[it].startRow }, { cells[it].endRow }, { cells[it].title }))
        for (index in order) {
            val cell = cells[index]
            if (cell.dayIndex != day) { laneEnds.clear(); day = cell.dayIndex }
            var lane = 0
            // A lane is busy while its last end row is at or after this start, so rows 0-1 and 1-2
            // land in lanes 0 and 1. Keeping only the last end per lane works because cells arrive
            // in start order.
            while (laneEnds[lane] != null && laneEnds.getValue(lane) >= cell.startRow) lane++
            laneEnds[lane] = cell.endRow
            lanes[index] = lane
        }
        return lanes
    }

    private fun buildLabels(cell: Cell, cellWidth: Int, cellHeight: Int, options: Options): Pair<List<Label>, Boolean> {
        // For a cell 137 wide, maxWidth is 121, which gives 7 title units and 10 meta units.
        val maxWidth = max(8, cellWidth - CELL_PADDING * 2)
        val titleUnits = max(4, maxWidth / TITLE_UNIT_WIDTH)
        val metaUnits = max(4, maxWidth / META_UNIT_WIDTH)
        val labels = mutableListOf<Label>()

        // The title line is added even when the cell is too short to show it.
        labels += Label(truncateLabel(cell.title, titleUnits), LabelRole.Title, displayWidth(cell.title) > titleUnits)
        val metaParts = buildList {
            if (options.includeTeacher && cell.teacher.isNotBlank()) add(cell.teacher)
            if (options.includeLocation && cell.location.isNotBlank()) add(cell.location)
        }
        val meta = metaParts.joinToString(" · ")
        val weeks = if (options.includeWeeks) cell.weeksText else ""
        var occupied = TITLE_LINE_HEIGHT
        var dropped = false
        // Lines are checked against the height less top and bottom padding. A one-row cell of
        // height 92 leaves 76, so title 30 plus meta 24 fits, but adding weeks would reach 78 and
        // that line is dropped.
        if (meta.isNotEmpty() && occupied + META_LINE_HEIGHT <= cellHeight - CELL_PADDING * 2) {
            occupied += META_LINE_HEIGHT
            labels += Label(truncateLabel(meta, metaUnits), LabelRole.Meta, displayWidth(meta) > metaUnits)
        } else if (meta.isNotEmpty()) {
            dropped = true
        }
        if (weeks.isNotEmpty()) {
            // Weeks are tried after meta, so the weeks line is the first to go when height runs
            // short.
            occupied += META_LINE_HEIGHT
            if (occupied <= cellHeight - CELL_PADDING * 2) {
                labels += Label(truncateLabel(weeks, metaUnits), LabelRole.Weeks, displayWidth(weeks) > metaUnits)
            } else {
                dropped = true
            }
        }
        return labels to dropped
    }

    /**
     * Counts each wide character as two units and everything else as one, the same units
     * truncateLabel uses.
     */
    fun displayWidth(text: String): Int = text.sumOf { if (isWide(it)) 2 else 1 }

    fun truncateLabel(text: String, maxUnits: Int): String {
        if (maxUnits <= 0) return ""
        if (displayWidth(text) <= maxUnits) return text
        val suffix = '…'
        // One unit is reserved for the ellipsis, which falls outside the wide ranges and counts as
        // one. Cutting to 7 units therefore keeps at most 6 units of text plus the ellipsis. A
        // wide character that would cross the limit is left out whole.
        val limit = maxUnits - 1
        var units = 0
        val result = StringBuilder()
        for (ch in text) {
            val w = if (isWide(ch)) 2 else 1
            if (units + w > limit) break
            result.append(ch)
            units += w
        }
        return result.append(suffix).toString()
    }

    fun weeksLabel(weeks: List<Int>): String {
        val formatted = ScheduleCalendar.formatWeekList(weeks)
        if (formatted.isEmpty()) return ""
        // Output that already contains the character 周 is returned unchanged. Otherwise each
        // comma-separated piece is wrapped in the per-week label template.
        if (formatted.contains('周')) return formatted
        return formatted.split(",").joinToString(",") { "第${it}周" }
    }

    /**
     * Code points in the listed ranges count as double width, except U+303F.
     */
    private fun isWide(ch: Char): Boolean = ch.code in 0x1100..0x115F ||
        ch.code in 0x2E80..0xA4CF && ch != '\u303F' ||
        ch.code in 0xAC00..0xD7A3 ||
        ch.code in 0xF900..0xFAFF ||
        ch.code in 0xFE30..0xFE6F ||
        ch.code in 0xFF00..0xFF60 ||
        ch.code in 0xFFE0..0xFFE6 ||
        ch.code in 0x20000..0x3FFFD

    fun findOverlaps(layout: Layout): List<Pair<PlacedCell, PlacedCell>> {
        val result = mutableListOf<Pair<PlacedCell, PlacedCell>>()
        val cells = layout.cells
        for (i in cells.indices) for (j in i + 1 until cells.size) {
            val a = cells[i]
            val b = cells[j]
            // The comparison is strict, so rectangles that only share an edge are not reported.
            // Each pair is checked once, so the cost grows with the square of the cell count.
            if (a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height) {
                result += a to b
            }
        }
        return result
    }
}
