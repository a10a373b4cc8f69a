/*
 * Turns a timetable input into poster geometry and classified text, without drawing anything.
 * `solve` first normalizes the spec and template profile and stacks the content box into header,
 * week strip, day header, grid and footer bands, shrinking the auxiliary bands when rows get too
 * short. It then splits the grid into a time column and equal day columns. Next it filters and
 * clamps courses to the visible days and sections, sorts them, and gives each one a lane within
 * its day. Each block's box goes to `PosterBlockFitter`, while hidden-course counters and one
 * shared warnings list build up along the way and end up in the result and stats.
 */
package com.cyrovio.schedule.core.domain.poster

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 海报版式求解器。纯函数：同一 (input, spec, theme, template) 永远得到同一布局。
 *
 * 用 [PosterBlockFitter] 把每门课的文字排进块，并产出 [PosterLayoutStats] 等量化指标。
 *
 * 不画任何东西 —— 输出纯几何 + 分类文字，渲染器只管落笔。
 */
object PosterLayout {

    /**
     * Lowest row height, in unscaled pixels, that `resolveBands` tries to keep by shrinking the
     * auxiliary bands; it is multiplied by `unit` before comparing.
     */
    private const val ABSOLUTE_MIN_ROW_PX = 28f

    /**
     * The steps run in order because each one needs the last: bands give the grid, the grid gives
     * the column and row sizes, those go into `geometry`, and the headers, marks and blocks all
     * read from `geometry`.
     */
    fun solve(
        input: PosterInput,
        spec: PosterSpec,
        theme: PosterTheme,
        template: PosterTemplate,
    ): PosterLayoutResult {
        val normalizedSpec = spec.normalized()
        val profile = template.profile.normalized()
        val size = normalizedSpec.resolve()
        val unit = PosterSpec.unitFor(size)
        val content = normalizedSpec.contentBox(size)

        val fields = input.fields
        // With weekends off, the day count is capped at 5, so a 7-day grid shows 5 columns, while
        // a 3-day grid stays at 3.
        val dayCount = if (fields.showWeekend) normalizedSpec.grid.dayCount
        else min(5, normalizedSpec.grid.dayCount)
        val sections = normalizedSpec.grid.sectionCount

        val warnings = mutableListOf<String>()
        // Only a warning; layout continues with whatever room the content box has.
        if (content.width < 240f * unit || content.height < 240f * unit) {
            warnings += "内容区过小，建议减小边距或加大画布"
        }

        val bands = resolveBands(normalizedSpec, profile, content, unit, sections, warnings)

        // 时间列宽度按比例计算，上限为网格宽度的 22%。
        val timeColumnWidth = if (normalizedSpec.showTimeColumn) {
            (bands.grid.width * normalizedSpec.grid.timeColumnRatio * profile.timeColumnScale)
                .coerceIn(0f, bands.grid.width * 0.22f)
        } else 0f
        // The time column runs the full grid height on the left. For example, a grid 1000 wide
        // with ratio 0.1 and scale 1.2 gives 120, under the cap of 220.
        val timeBox = PosterBox(
            left = bands.grid.left,
            top = bands.grid.top,
            right = bands.grid.left + timeColumnWidth,
            bottom = bands.grid.bottom,
        )
        val dayAreaBox = PosterBox(
            left = bands.grid.left + timeColumnWidth,
            top = bands.grid.top,
            right = bands.grid.right,
            bottom = bands.grid.bottom,
        )
        // Zero days or zero sections give a zero width or height here; the block pass below
        // returns an empty result for that case, after the counters have been filled.
        val dayWidth = if (dayCount > 0) dayAreaBox.width / dayCount else 0f
        val rowHeight = if (sections > 0) bands.grid.height / sections else 0f
        val geometry = PosterGeometry(
            size = size,
            content = content,
            header = bands.header,
            weekStrip = bands.weekStrip,
            dayHeader = bands.dayHeader,
            grid = bands.grid,
            dayArea = dayAreaBox,
            timeColumn = timeBox,
            footer = bands.footer,
            dayColumnWidth = dayWidth,
            rowHeight = rowHeight,
            timeColumnWidth = timeColumnWidth,
            unit = unit,
            blockGap = normalizedSpec.grid.blockGapPx * profile.blockGapScale * unit,
        )

        // Advisory only; short rows are not rejected, and the block fitter shortens text to fit.
        if (rowHeight < normalizedSpec.grid.minRowHeightPx * unit) {
            warnings += "节次行高 ${rowHeight.roundToInt()}px 低于建议值，文字会按块高自动缩略"
        }
        if (timeColumnWidth > 0f && timeColumnWidth < 42f * unit) {
            warnings += "时间列偏窄，节次时间可能只显示序号"
        }

        val dayHeaders = buildDayHeaders(input, geometry, dayCount, fields)
        val sectionMarks = buildSectionMarks(input, geometry, normalizedSpec, sections)

        // ---- 分块：归日、过滤、截断 ----
        var offWeekHidden = 0
        var weekendHidden = 0
        var invalidHidden = 0
        val working = mutableListOf<WorkingBlock>()

        // The checks run in a fixed order, so each skipped course adds to exactly one of the three
        // counters.
        for (course in input.courses) {
            val di = course.day - 1
            if (course.day !in 1..7) {
                invalidHidden++
                continue
            }
            // A day past the visible columns counts as weekend-hidden only for a weekend course
            // with weekends off; otherwise, such as day 6 on a 5-day grid with weekends shown, it
            // counts as invalid.
            if (di >= dayCount) {
                if (course.isWeekend && !fields.showWeekend) weekendHidden++ else invalidHidden++
                continue
            }
            if (course.weeks.isEmpty()) {
                invalidHidden++
                continue
            }
            if (!course.occursIn(input.effectiveWeek)) {
                offWeekHidden++
                continue
            }
            var start = course.startSection
            var end = course.endSection
            if (start < 1 || end < start) {
                invalidHidden++
                continue
            }
            val originalStart = start
            val originalEnd = end
            // Clamping to the grid's section range: on a 1..12 grid, a course at 11-13 becomes
            // 11-12 with a warning, while 13-14 becomes 13 > 12 and is counted invalid.
            start = start.coerceAtLeast(normalizedSpec.grid.firstSection)
            end = end.coerceAtMost(normalizedSpec.grid.lastSection)
            if (start > end) {
                invalidHidden++
                continue
            }
            if (start != originalStart || end != originalEnd) {
                warnings += "「${course.displayName}」节次超出画布，已裁剪到 $start-$end 节"
            }
            working += WorkingBlock(
                course = course,
                dayIndex = di,
                startRow = normalizedSpec.grid.rowIndex(start),
                endRow = normalizedSpec.grid.rowIndex(end),
            )
        }

        // Sorting by day, then start row, is what the cluster sweep and the first-fit lane search
        // depend on; end row and name break ties so the output is deterministic.
        working.sortWith(compareBy({ it.dayIndex }, { it.startRow }, { it.endRow }, { it.course.displayName }))

        // ---- 每天独立的泳道区间图 ----
        val laneEnds = Array(dayCount) { mutableListOf<Int>() }
        val clusterMembers = mutableListOf<WorkingBlock>()
        var clusterDay = -1
        var clusterEnd = -1
        // A cluster is a run of blocks that overlap in time. A new one starts when the day changes
        // or a block starts at or after the cluster's furthest exclusive end. Example: A in rows
        // 0-1 (end 2), then B in rows 1-2 joins because 1 < 2, and the end becomes 3; C starting
        // at row 3 opens a new cluster.
        for (block in working) {
            if (block.dayIndex != clusterDay || block.startRow >= clusterEnd) {
                closeCluster(clusterMembers)
                clusterDay = block.dayIndex
                clusterEnd = block.endRow + 1
            } else {
                clusterEnd = max(clusterEnd, block.endRow + 1)
            }
            val ends = laneEnds[block.dayIndex]
            var lane = -1
            // First fit: take the lowest lane that is free by this block's start row. Lane ends
            // carry over between clusters on the same day, but once a cluster closes every end is
            // at most the next start, so lane 0 is reused.
            for (i in ends.indices) {
                if (ends[i] <= block.startRow) {
                    lane = i
                    break
                }
            }
            if (lane < 0) {
                lane = ends.size
                ends += block.endRow + 1
            } else {
                ends[lane] = block.endRow + 1
            }
            block.lane = lane
            clusterMembers += block
        }
        closeCluster(clusterMembers)
        // The largest number of lanes opened on any one day; it is 0 when there are no days.
        val laneCount = laneEnds.maxOfOrNull { it.size } ?: 0

        // The early return comes after filtering and lane assignment, so the hidden counts and
        // warnings still reach the result.
        if (dayWidth <= 0f || rowHeight <= 0f) {
            return emptyResult(geometry, dayHeaders, sectionMarks, input, invalidHidden, offWeekHidden, weekendHidden,
                warnings + "画布太小，无法排布课程",
            )
        }

        val laneGap = normalizedSpec.grid.laneGapPx * profile.laneGapScale * unit
        val placed = working.map { block ->
            val lanesInDay = max(1, block.clusterLanes)
            // The day width is shared by the lanes of the block's cluster. For example, width 200,
            // lane gap 4 and 2 lanes give (200 - 4) / 2 = 98, and lane 1 starts at the day's left
            // edge + 102.
            val blockW = (dayWidth - laneGap * (lanesInDay - 1)) / lanesInDay
            val gap = normalizedSpec.grid.blockGapPx * profile.blockGapScale * unit
            val left = dayAreaBox.left + dayWidth * block.dayIndex + (blockW + laneGap) * block.lane
            // Half the block gap is taken off each side. The intersection with the grid keeps a
            // block from spilling past the grid edges.
            val bounds = PosterBox(
                left = left + gap / 2f,
                top = geometry.grid.top + block.startRow * rowHeight + gap / 2f,
                right = left + blockW - gap / 2f,
                bottom = geometry.grid.top + (block.endRow + 1) * rowHeight - gap / 2f,
            ).intersection(geometry.grid)

            if (blockW - gap < normalizedSpec.grid.minBlockWidthPx * unit) {
                warnings += "「${block.course.displayName}」所在泳道过窄（${(blockW - gap).roundToInt()}px），已缩略文字"
            }

            // A course accent colour takes priority over the theme palette picked by colour index.
            val palette = block.course.accent
                ?.let { PosterCoursePalette.fromFill(it) }
                ?: theme.course(block.course.colorIndex)

            val fitted = PosterBlockFitter.fit(
                course = block.course,
                bounds = bounds,
                palette = palette,
                theme = theme,
                template = template,
                fields = fields,
                profile = profile,
                unit = unit,
                canvasWidth = size.widthPx,
                week = input.effectiveWeek,
            )
            PosterPlacedCourse(
                course = block.course,
                bounds = bounds,
                innerBounds = fitted.innerBounds,
                labels = fitted.labels,
                weekBadge = fitted.weekBadge,
                cornerBadge = fitted.cornerBadge,
                palette = palette,
                laneIndex = block.lane,
                laneCount = lanesInDay,
                conflict = lanesInDay > 1,
                startRow = block.startRow,
                endRow = block.endRow,
                titleTruncated = fitted.titleTruncated,
                detailsDropped = fitted.dropped,
            )
        }

        val conflictCount = placed.count { it.conflict }
        val titleTruncated = placed.count { it.titleTruncated }
        val detailsDropped = placed.count { it.detailsDropped }
        // Uses the course's own section span, not the clamped rows, so blocks that were cut at the
        // grid edge still count their full span.
        val sectionSpan = placed.sumOf { it.course.sectionSpan }
        val weeksTouched = placed.flatMap { it.course.weeks }.distinct().size
        val gridArea = geometry.dayArea.area
        val filledArea = placed.sumOf { it.bounds.area.toDouble() }.toFloat()
        // The share of the day area covered by blocks, clamped to 0..100. For example, 30000
        // filled out of 120000 gives 25.
        val sheetFill = if (gridArea > 0f) ((filledArea / gridArea) * 100f).coerceIn(0f, 100f) else 0f

        val stats = PosterLayoutStats(
            totalCourses = input.courses.size,
            placed = placed.size,
            omittedCourses = invalidHidden,
            hiddenByWeek = offWeekHidden,
            hiddenWeekend = weekendHidden,
            conflictBlocks = conflictCount,
            maxLanes = laneCount,
            truncatedTitles = titleTruncated,
            droppedDetails = detailsDropped,
            totalSections = sectionSpan,
            weeksCovered = weeksTouched,
            fillPercent = sheetFill,
            rowHeightPx = rowHeight,
        )

        // These summary warnings come after the stats. `distinct()` below removes repeats, such as
        // the same narrow-lane message produced for two blocks.
        if (conflictCount > 0) warnings += "$conflictCount 门课程与同天课程时间重叠，已按泳道并排显示"
        if (offWeekHidden > 0) warnings += "$offWeekHidden 门课程本周不开课，未显示"
        if (weekendHidden > 0) warnings += "$weekendHidden 门周末课程因关闭周末显示而隐藏"
        if (invalidHidden > 0) warnings += "$invalidHidden 门课程周次为空或节次非法，未显示"

        return PosterLayoutResult(
            geometry = geometry,
            days = dayHeaders,
            sections = sectionMarks,
            blocks = placed,
            omittedCourses = invalidHidden,
            hiddenByWeek = offWeekHidden,
            hiddenWeekend = weekendHidden,
            conflictBlocks = conflictCount,
            warnings = warnings.distinct(),
            stats = stats,
        )
    }

    // ---------- 分带几何 ----------

    private data class Bands(
        val header: PosterBox,
        val weekStrip: PosterBox,
        val dayHeader: PosterBox,
        val grid: PosterBox,
        val footer: PosterBox,
    )

    /**
     * 解析各带纵向区间。行高过矮时按 header→footer→weekStrip→dayHeader 的优先级压缩附属带，
     * 最多调整 8 次。
     */
    private fun resolveBands(
        spec: PosterSpec,
        profile: PosterLayoutProfile,
        content: PosterBox,
        unit: Float,
        sections: Int,
        warnings: MutableList<String>,
    ): Bands {
        /**
         * The four scales are shrunk step by step inside the loop; the profile itself stays
         * unchanged.
         */
        var headerScale = profile.headerScale
        var footerScale = profile.footerScale
        var weekScale = profile.weekStripScale
        var dayScale = profile.dayHeaderScale

        var bands = computeBands(spec, profile, content, unit, headerScale, footerScale, weekScale, dayScale)
        var adjustments = 0
        /**
         * Each pass shrinks only the first band still above its floor: header, then footer, then
         * week strip, then day header. A header at 1.0 goes 0.88, 0.77, 0.68, 0.60, 0.53 in five
         * passes before the footer is touched. The loop stops after 8 passes, or earlier when
         * every band is at its floor. The clamps in `computeBands` can stop a band from actually
         * getting smaller.
         */
        while (bands.grid.height / sections.coerceAtLeast(1) < ABSOLUTE_MIN_ROW_PX * unit && adjustments < 8) {
            when {
                headerScale > 0.55f -> headerScale *= 0.88f
                footerScale > 0.55f -> footerScale *= 0.88f
                weekScale > 0.55f -> weekScale *= 0.85f
                dayScale > 0.7f -> dayScale *= 0.9f
                else -> break
            }
            bands = computeBands(spec, profile, content, unit, headerScale, footerScale, weekScale, dayScale)
            adjustments++
        }
        /**
         * Six or more passes means the bands were cut a lot, so the user is told, even if rows are
         * still short.
         */
        if (adjustments >= 6) {
            warnings += "画布高度偏紧，已大幅压缩表头/页脚以保证课程行高"
        }
        return bands
    }

    private fun computeBands(
        spec: PosterSpec,
        profile: PosterLayoutProfile,
        content: PosterBox,
        unit: Float,
        headerScale: Float,
        footerScale: Float,
        weekScale: Float,
        dayScale: Float,
    ): Bands {
        // The `min` on each lower bound keeps it at or below the upper bound (0.22 < 0.32, 0.12 <
        // 0.14, 0.1 < 0.12), so `coerceIn` never gets an empty range and never throws. For
        // example, with h = 1000, a header of ratio 0.12 at scale 1 gives 120, clamped into
        // [min(minHeaderPx·unit, 220), 320].
        val h = content.height
        // 各带高度 = ratio × 高度 × 倍率，并按下限/上限夹取；下限不超过按高度比例的上界。
        val headerH = if (spec.showTitleBlock) {
            (spec.headerRatio * h * headerScale).coerceIn(min(profile.minHeaderPx * unit, 0.22f * h), 0.32f * h)
        } else 0f
        val footerH = (spec.footerRatio * h * footerScale).coerceIn(min(profile.minFooterPx * unit, 0.12f * h), 0.14f * h)
        val weekStripH = if (spec.showWeekStrip) {
            max((spec.weekStripRatio * h * weekScale).coerceIn(0f, 0.08f * h), min(profile.minWeekStripPx * unit, 0.08f * h))
        } else 0f
        val dayHeaderH = (spec.dayHeaderRatio * h * dayScale).coerceIn(min(profile.minDayHeaderPx * unit, 0.1f * h), 0.12f * h)

        // Header, week strip and day header are stacked down from the top, and the footer is
        // anchored to the bottom. The grid fills the space between, and `max` keeps its height
        // from going negative when the top bands run past the footer.
        var y = content.top
        val header = PosterBox(content.left, y, content.right, y + headerH)
        y += headerH
        val weekStrip = PosterBox(content.left, y, content.right, y + weekStripH)
        y += weekStripH
        val dayHeader = PosterBox(content.left, y, content.right, y + dayHeaderH)
        y += dayHeaderH
        val footer = PosterBox(content.left, content.bottom - footerH, content.right, content.bottom)
        val gridBottom = content.bottom - footerH
        val grid = PosterBox(content.left, y, content.right, max(y, gridBottom))
        return Bands(header, weekStrip, dayHeader, grid, footer)
    }

    private fun buildDayHeaders(
        input: PosterInput,
        geometry: PosterGeometry,
        dayCount: Int,
        fields: PosterFields,
    ): List<PosterDayHeader> {
        // Each day header splits its column into a label half and a date half at 2 units below the
        // centre, with a 4-unit side inset. The date is present only when dates are shown; without
        // one, the date label is empty and `isToday` is false.
        return List(dayCount) { index ->
            val zone = geometry.dayBox(index)
            val date = if (fields.showDates) input.dateFor(index) else null
            val dayLabel = date?.let { PosterDateText.monthDay(it) } ?: ""
            PosterDayHeader(
                dayIndex = index,
                label = input.dayLabel(index),
                englishLabel = PosterDateText.editorial(index),
                dateLabel = dayLabel,
                date = date,
                isWeekend = PosterDateText.isWeekend(index),
                isToday = date != null && date == input.today,
                bounds = zone,
                labelBounds = PosterBox(zone.left + 4f * geometry.unit, zone.top, zone.right - 4f * geometry.unit, zone.centerY + 2f * geometry.unit),
                dateBounds = PosterBox(zone.left + 4f * geometry.unit, zone.centerY + 2f * geometry.unit, zone.right - 4f * geometry.unit, zone.bottom),
            )
        }
    }

    private fun buildSectionMarks(
        input: PosterInput,
        geometry: PosterGeometry,
        spec: PosterSpec,
        sections: Int,
    ): List<PosterSectionMark> {
        // When there is no slot for a row, the row falls back to blank times, and its label
        // becomes the section number text instead of a start time.
        val slots = input.resolvedSlots(sections)
        val time = geometry.timeColumn
        return List(sections) { row ->
            val rowZone = PosterBox(
                left = time.left,
                top = geometry.grid.top + row * geometry.rowHeight,
                right = time.right,
                bottom = geometry.grid.top + (row + 1) * geometry.rowHeight,
            )
            // Rows map to section numbers from the grid's first section, so row 0 on a grid
            // starting at section 3 is section 3.
            val section = spec.grid.firstSection + row
            val slot = slots.getOrNull(row) ?: PosterTimeSlot(section, "", "")
            PosterSectionMark(
                number = section,
                startTime = slot.startTime,
                endTime = slot.endTime,
                label = if (slot.startTime.isBlank()) "第${section}节" else slot.startTime,
                bounds = rowZone,
                numberBounds = PosterBox(rowZone.left, rowZone.top + 3f * geometry.unit, rowZone.right, rowZone.top + geometry.rowHeight * 0.58f),
                timeBounds = PosterBox(rowZone.left, rowZone.top + geometry.rowHeight * 0.52f, rowZone.right, rowZone.bottom - 2f * geometry.unit),
            )
        }
    }

    /**
     * Used when there are no usable columns or rows: there are no blocks and the metrics are zero,
     * but the filter counters and row height are kept. Unlike the normal path, the warnings here
     * are passed through without removing duplicates.
     */
    private fun emptyResult(
        geometry: PosterGeometry,
        dayHeaders: List<PosterDayHeader>,
        sectionMarks: List<PosterSectionMark>,
        input: PosterInput,
        skippedInvalid: Int,
        hiddenOffWeek: Int,
        hiddenWeekend: Int,
        warnings: List<String>,
    ): PosterLayoutResult {
        return PosterLayoutResult(
            geometry = geometry,
            days = dayHeaders,
            sections = sectionMarks,
            blocks = emptyList(),
            omittedCourses = skippedInvalid,
            hiddenByWeek = hiddenOffWeek,
            hiddenWeekend = hiddenWeekend,
            conflictBlocks = 0,
            warnings = warnings,
            stats = PosterLayoutStats(
                totalCourses = input.courses.size,
                placed = 0,
                omittedCourses = skippedInvalid,
                hiddenByWeek = hiddenOffWeek,
                hiddenWeekend = hiddenWeekend,
                conflictBlocks = 0,
                maxLanes = 0,
                truncatedTitles = 0,
                droppedDetails = 0,
                totalSections = 0,
                weeksCovered = 0,
                fillPercent = 0f,
                rowHeightPx = geometry.rowHeight,
            ),
        )
    }

    /**
     * Rows are inclusive grid indices. `lane` and `clusterLanes` are filled in by the sweep in
     * `solve`, and `clusterLanes` is written only when the block's cluster closes.
     */
    private data class WorkingBlock(
        val course: PosterCourse,
        val dayIndex: Int,
        val startRow: Int,
        val endRow: Int,
        var lane: Int = 0,
        var clusterLanes: Int = 1,
    )

    /**
     * Gives every member the lane count of its cluster, which is the highest lane + 1, then
     * empties the list so the sweep can reuse it. The first call on an empty list does nothing.
     */
    private fun closeCluster(members: MutableList<WorkingBlock>) {
        val lanes = members.maxOfOrNull { it.lane + 1 } ?: 1
        members.forEach { it.clusterLanes = lanes }
        members.clear()
    }
}
