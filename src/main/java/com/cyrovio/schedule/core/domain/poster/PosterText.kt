/*
 * Builds every piece of text shown on a weekly schedule poster from the user's input, the chosen
 * template and the layout statistics. `compose` first normalizes the week, term and brand. It then
 * passes them to private helpers that each pick a string by template id. Non-blank title, subtitle
 * and footer overrides from the input replace the template text. The only stored data is the fixed
 * quote table. The other public functions build the empty-state message, the export summary, the
 * accessibility text and a one-line description of each course.
 */
package com.cyrovio.schedule.core.domain.poster

object PosterText {
    fun compose(
        input: PosterInput,
        template: PosterTemplate,
        stats: PosterLayoutStats,
        spec: PosterSpec,
    ): PosterCopy {
        // A week below 1 is raised to 1 (0 or -3 becomes 1), so every label built from it shows a
        // positive week; `emptyState` still reads the raw `input.week`.
        val week = input.week.coerceAtLeast(1)
        // `templateTitle` checks for this exact fallback text to decide whether the CLASSIC title
        // mentions the term.
        val term = input.termLabel.ifBlank { "本学期" }
        val brand = input.brand.ifBlank { "校园课表" }
        val dateRange = PosterDateText.rangeOfWeek(input.semesterStart, week)
        // A null or blank override falls through to the template title, so an empty text field
        // never produces an empty title.
        val title = input.titleOverride?.takeIf { it.isNotBlank() } ?: templateTitle(input, template, week, term)
        val masthead = templateMasthead(template, term)
        val kicker = templateKicker(template, term, week)
        val subtitle = input.subtitleOverride?.takeIf { it.isNotBlank() }
            ?: templateSubtitle(template, input, stats, week, term, dateRange)

        val stat = statLine(stats, input)
        val weekN = PosterWeekLabel.progress(week, input.totalWeeks)
        // The quote is chosen before the footer because the default footer embeds it.
        val quote = quoteFor(template.id, week)
        val footer = input.footerOverride?.takeIf { it.isNotBlank() } ?: quoteForFooter(template, quote, brand)
        val footerSecondary = footerSecondary(input, brand, stats)
        val stamp = stampFor(template.id, week, stats)
        val coverLines = coverLines(template, input, stats, week, term)
        // Pads to two digits, so week 7 gives "07" and week 12 gives "12", the same as `two` for
        // the positive week used here.
        val weekNum = week.toString().padStart(2, '0')
        val page = pageMark(template.id, week)
        val watermark = watermarkText(input, brand)

        return PosterCopy(
            kicker = kicker,
            masthead = masthead,
            title = title,
            subtitle = subtitle,
            termLine = "$term · $weekN",
            statLine = stat,
            weekLine = weekN,
            dateRange = dateRange,
            coverLines = coverLines,
            footerPrimary = footer,
            footerSecondary = footerSecondary,
            watermark = watermark,
            stamp = stamp,
            quote = quote,
            shareCaption = shareCaption(title, week, stats, brand),
            issueNo = weekNum,
            pageMark = page,
        )
    }

    private fun templateTitle(input: PosterInput, template: PosterTemplate, week: Int, term: String): String =
        when (template.id) {
            // With the fallback term this gives "我的课程表"; with a term label it gives "<term> 课程表".
            PosterTemplateId.CLASSIC -> if (term == "本学期") "我的课程表" else "${term} 课程表"
            PosterTemplateId.MINIMAL -> "这一周"
            PosterTemplateId.MAGAZINE -> "第${week}周 · 课程特刊"
            PosterTemplateId.CARD -> "第${week}周课程卡"
            PosterTemplateId.DARK -> "NIGHT CLASS"
            PosterTemplateId.JOURNAL -> "第${week}周 · 课表手账"
        }

    private fun templateMasthead(template: PosterTemplate, term: String): String =
        when (template.id) {
            PosterTemplateId.CLASSIC -> "TIMETABLE"
            PosterTemplateId.MINIMAL -> "WEEK"
            PosterTemplateId.MAGAZINE -> "THE WEEKLY"
            PosterTemplateId.CARD -> "WEEK CARDS"
            PosterTemplateId.DARK -> "NIGHT SCHEDULE"
            PosterTemplateId.JOURNAL -> "MY WEEK"
        }

    private fun templateKicker(template: PosterTemplate, term: String, week: Int): String =
        when (template.id) {
            PosterTemplateId.CLASSIC -> "$term · WEEK ${two(week)}"
            PosterTemplateId.MINIMAL -> "WEEK ${two(week)}"
            PosterTemplateId.MAGAZINE -> "ISSUE ${two(week)} · $term"
            PosterTemplateId.CARD -> "WEEK ${two(week)} · CARD SET"
            PosterTemplateId.DARK -> "WEEK ${two(week)} · AFTER HOURS"
            PosterTemplateId.JOURNAL -> "WEEK ${two(week)} · $term"
        }

    private fun templateSubtitle(
        template: PosterTemplate,
        input: PosterInput,
        stats: PosterLayoutStats,
        week: Int,
        term: String,
        dateRange: String,
    ): String {
        val placed = "${stats.placed} 门课"
        // The CLASSIC and DARK subtitles share this phrase; MAGAZINE builds its own longer
        // sentence.
        val conflict = if (stats.conflictBlocks > 0) "${stats.conflictBlocks} 处重叠" else "时间不冲突"
        return when (template.id) {
            // Blank parts are removed before joining, so a blank week title does not leave a
            // doubled " · " separator.
            PosterTemplateId.CLASSIC -> listOf(term, PosterWeekLabel.title(week), placed, conflict)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // The date range is left out when blank, leaving just the course count.
            PosterTemplateId.MINIMAL -> if (dateRange.isBlank()) placed else "$dateRange · $placed"
            PosterTemplateId.MAGAZINE -> "本周共 $placed，${if (stats.conflictBlocks > 0) "有 ${stats.conflictBlocks} 处课程重叠" else "没有时间冲突"}。"
            PosterTemplateId.CARD -> "$placed，按天收好。"
            PosterTemplateId.DARK -> "$placed · $conflict · KEEP THE WEEK IN SIGHT"
            PosterTemplateId.JOURNAL -> "第${week}周 · $placed · ${dateRange.ifBlank { term }}"
        }
    }

    /**
     * The course count and the conflict part are always included; the section and truncation parts
     * appear only when their counts are positive. For example, 5 placed, 0 sections and 2
     * conflicts gives "5 门课 · 2 处重叠".
     */
    private fun statLine(stats: PosterLayoutStats, input: PosterInput): String {
        val parts = mutableListOf<String>()
        parts += "${stats.placed} 门课"
        if (stats.totalSections > 0) parts += "${stats.totalSections} 节课"
        parts += if (stats.conflictBlocks > 0) "${stats.conflictBlocks} 处重叠" else "无冲突"
        if (stats.truncatedTitles > 0) parts += "${stats.truncatedTitles} 个标题缩略"
        return parts.joinToString(" · ")
    }

    private fun footerSecondary(input: PosterInput, brand: String, stats: PosterLayoutStats): String =
        buildString {
            append("由 ").append(brand).append(" 生成 · ")
            append(PosterDateText.dateTime(input.generatedAt))
            // Omitted courses take precedence, so the dropped-detail note appears only when no
            // course was omitted.
            if (stats.omittedCourses > 0) {
                append(" · ").append(stats.omittedCourses).append(" 门未排入")
            } else if (stats.droppedDetails > 0) {
                append(" · ").append(stats.droppedDetails).append(" 处细节省略")
            }
        }

    private fun quoteForFooter(template: PosterTemplate, quote: String, brand: String): String =
        when (template.id) {
            // MAGAZINE uses the bare quote; every other template appends the brand after a spaced
            // separator.
            PosterTemplateId.MAGAZINE -> quote
            else -> "$quote  ·  $brand"
        }

    /**
     * Holds three quotes for each template id; `quoteFor` cycles through them by week.
     */
    private val quotes = mapOf(
        PosterTemplateId.CLASSIC to listOf(
            "把每一节课，排成一张清楚的地图。",
            "周复一周，课表是大学最稳定的坐标。",
            "先看清这一周，再安排下一周。",
        ),
        PosterTemplateId.MINIMAL to listOf(
            "少一点装饰，多一点专注。",
            "一周的事，一张纸就够。",
            "留白也是计划的一部分。",
        ),
        PosterTemplateId.MAGAZINE to listOf(
            "本周封面：把时间过成作品。",
            "课程是线索，生活才是正文。",
            "每一格都值得被认真编辑。",
        ),
        PosterTemplateId.CARD to listOf(
            "收好这一叠课程卡，按顺序出牌。",
            "一周七天，每天都有新卡片。",
            "把忙碌折成卡片，放进课表里。",
        ),
        PosterTemplateId.DARK to listOf(
            "夜里的课表，也要看得清。",
            "把这一周点亮。",
            "安静地安排，认真地生活。",
        ),
        PosterTemplateId.JOURNAL to listOf(
            "今天也把课表写进手账里。",
            "纸胶带贴住这一周的小确幸。",
            "一页一周，慢慢来。",
        ),
    )

    private fun quoteFor(template: PosterTemplateId, week: Int): String {
        // A template without its own entry uses the CLASSIC quotes.
        val options = quotes[template] ?: quotes.getValue(PosterTemplateId.CLASSIC)
        // The index is the absolute week modulo the list size: week 4 with three quotes gives
        // index 1, the second quote. The choice therefore repeats every three weeks.
        return options[week.let { kotlin.math.abs(it) } % options.size]
    }

    private fun stampFor(template: PosterTemplateId, week: Int, stats: PosterLayoutStats): String =
        when (template) {
            PosterTemplateId.CLASSIC -> "第${week}周"
            PosterTemplateId.MINIMAL -> "W${two(week)}"
            PosterTemplateId.MAGAZINE -> "VOL.${two(week)}"
            PosterTemplateId.CARD -> "WEEK ${two(week)}"
            PosterTemplateId.DARK -> "W/${two(week)}"
            // The JOURNAL stamp depends on whether there are conflicts, not on the week.
            PosterTemplateId.JOURNAL -> if (stats.conflictBlocks > 0) "已核对" else "本周 OK"
        }

    private fun coverLines(
        template: PosterTemplate,
        input: PosterInput,
        stats: PosterLayoutStats,
        week: Int,
        term: String,
    ): List<String> {
        // Only the MAGAZINE template has cover lines; all other templates get an empty list.
        if (template.id != PosterTemplateId.MAGAZINE) return emptyList()
        return buildList {
            add("WEEK ${two(week)}")
            add("${stats.placed} COURSES")
            if (stats.conflictBlocks > 0) add("${stats.conflictBlocks} OVERLAPS")
            add(term)
            // Reads `input.brand` again, so a blank brand shows this English fallback here instead
            // of the fallback chosen in `compose`.
            val brand = input.brand.ifBlank { "CAMPUS TIMETABLE" }
            // `distinct` drops repeated lines, for example a term identical to another line,
            // before the list is capped at five.
            add(brand.uppercase())
        }.distinct().take(5)
    }

    private fun pageMark(template: PosterTemplateId, week: Int): String =
        when (template) {
            // Only MAGAZINE and JOURNAL show a page mark; the rest get an empty string.
            PosterTemplateId.MAGAZINE -> "P.${two(week)}"
            PosterTemplateId.JOURNAL -> "— ${two(week)} —"
            else -> ""
        }

    private fun watermarkText(input: PosterInput, brand: String): String {
        // A blank author is replaced by the brand, so the watermark always has a name before the
        // timestamp.
        val author = input.author.takeIf { it.isNotBlank() } ?: brand
        return "$author · ${PosterDateText.dateTime(input.generatedAt)}"
    }

    private fun shareCaption(title: String, week: Int, stats: PosterLayoutStats, brand: String): String =
        "$title｜第${week}周｜${stats.placed} 门课｜来自 $brand"

    /**
     * Pads single digits with a leading zero: 3 gives "03" and 12 gives "12".
     */
    private fun two(value: Int): String = if (value < 10) "0$value" else value.toString()

    /**
     * The cases are checked in order: an empty course list wins over a non-positive week, and
     * otherwise the chosen week simply has no classes.
     */
    fun emptyState(input: PosterInput): String = when {
        input.courses.isEmpty() -> "当前课表还没有课程，先导入或添加课程再来生成海报。"
        input.week <= 0 -> "还没有选择周次。"
        else -> "第${input.week}周没有排课，换一周看看？"
    }

    fun exportSummary(spec: PosterSpec, template: PosterTemplate, stats: PosterLayoutStats): String =
        "${template.label} · ${spec.preset.label} · ${stats.placed} 门课"

    fun accessibilityDescription(copy: PosterCopy, stats: PosterLayoutStats): String =
        "${copy.title}，${stats.placed} 门课程，${stats.totalSections} 节课。${copy.quote}"

    /**
     * Builds an accessible one-line summary joined with "，". The name falls back to a placeholder,
     * location and teacher appear only when non-blank, and the section range is always present,
     * for example "高数，A101，1-2节".
     */
    fun courseDescription(course: com.cyrovio.schedule.core.domain.poster.PosterCourse): String {
        val parts = mutableListOf<String>()
        parts += course.name.ifBlank { "未命名课程" }
        if (course.location.isNotBlank()) parts += course.location
        if (course.teacher.isNotBlank()) parts += course.teacher
        parts += "${course.startSection}-${course.endSection}节"
        // The weeks become a set so duplicate week numbers collapse before formatting, and a blank
        // label is skipped.
        PosterWeekLabel.format(course.weeks.toSet()).takeIf { it.isNotBlank() }?.let { parts += it }
        return parts.joinToString("，")
    }
}
