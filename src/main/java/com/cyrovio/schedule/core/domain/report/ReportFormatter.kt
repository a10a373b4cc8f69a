/*
 * Turns weekly digests, term reports, term comparisons, forecasts and heatmap models into plain
 * text. Each of those five renderers builds its text with buildString and trims the result. Every
 * optional part goes through section(), which puts a 【title】 line above a body made by bullet() or
 * table(). A part is skipped when its source list is empty. Durations and decimals are formatted
 * by StatsTime helpers. signed() and shareSummary() give short one-line forms, and nothing is kept
 * between calls.
 */
package com.cyrovio.schedule.core.domain.report

import com.cyrovio.schedule.core.domain.insight.StatsTime

/**
 * 报告文本化。
 *
 * 把域对象渲染成结构化纯文本。约定：
 *
 * - 每段用【标题】开头。
 * - 数字保留统计层格式；表格用 `" | "` 衔接列，换行用 `\n` 连续写行。
 * - 空列表对应的段落直接跳过。
 *
 * 全部纯函数，无持久化与 IO 依赖。
 */
object ReportFormatter {

    private const val BLANK = "\n"

    const val COLUMN_SEPARATOR = " | "

    /**
     * 周小结正文。结构：周次头 → 本周数据 → 课程占比 → 需要留意 → 建议动作。
     */
    fun weeklyDigest(digest: WeeklyDigest): String = buildString {
        // The trim after buildString removes the trailing newline left by the last appendLine or
        // section, so the text ends on its last content line.
        appendLine("【第 ${digest.week} 周学习小结】")
        // The date range is printed only when both ends are non-blank, so a half-known range never
        // shows a dangling "至".
        if (digest.rangeStart.isNotBlank() && digest.rangeEnd.isNotBlank()) {
            appendLine("${digest.rangeStart} 至 ${digest.rangeEnd}")
        }
        appendLine(digest.headline)

        // section() output ends with a newline, so the sections here follow each other with no
        // blank line between them, in the fixed order below.
        if (digest.metrics.isNotEmpty()) {
            append(section(title = "本周数据", body = metricsBlock(digest.metrics)))
        }
        if (digest.courseShares.isNotEmpty()) {
            // Each line reads like "《name》3 节 · <compact minutes> · <shareText>", with the share
            // text printed as given.
            val body = digest.courseShares.map { share ->
                "《${share.courseName}》${share.classCount} 节 · " +
                    "${StatsTime.formatMinutesCompact(share.minutes)} · ${share.shareText}"
            }
            append(section(title = "课程占比", body = bullet(body)))
        }
        if (digest.alerts.isNotEmpty()) {
            val body = digest.alerts.map { alert ->
                "[${alert.severity.label}] ${alert.title}：${alert.detail} 建议：${alert.suggestion}"
            }
            append(section(title = "需要留意", body = bullet(body)))
        }
        if (digest.actions.isNotEmpty()) {
            val body = digest.actions.map { action ->
                "${action.title}（${action.tag}）：${action.detail}"
            }
            append(section(title = "建议动作", body = bullet(body)))
        }
    }.trim()

    /**
     * 整学期学习报告正文。结构：标题 → 总量 → 成绩 → 成绩分布 → 学时结构 → 目标差距 → 培养方案 → 亮点。
     */
    fun termReport(report: TermReport): String = buildString {
        appendLine("【学期学习报告】")
        if (report.termLabel.isNotBlank()) appendLine("学期：${report.termLabel}")
        appendLine(
            "共 ${report.totalSessions} 节课 · " +
                "${StatsTime.formatMinutesCompact(report.totalMinutes)} · " +
                "上课 ${report.classDays} 天 / 空闲 ${report.freeDays} 天",
        )
        appendLine(
            "周均 ${StatsTime.formatMinutesCompact(report.weeklyAverageMinutes)} · " +
                "最忙 ${report.busiestDayText}",
        )

        // The grade summary and the distribution are shown only when at least one graded course
        // exists. A null average or median prints "-".
        if (report.grade.total > 0) {
            appendLine(
                "成绩：均分 ${report.grade.averageScore?.let { StatsTime.formatDecimal(it, 1) } ?: "-"}" +
                    " · 中位 ${report.grade.medianScore?.let { StatsTime.formatDecimal(it, 1) } ?: "-"}" +
                    " · 及格率 ${report.grade.passRateText}",
            )
            // Bands read like "label（60-69）：2 门 · <shareText>", using the band's own bounds and
            // count.
            val body = report.grade.bands.map { band ->
                "${band.label}（${band.lower}-${band.upper}）：${band.count} 门 · ${band.shareText}"
            }
            append(section(title = "成绩分布", body = bullet(body)))
        }
        if (report.structure.parts.isNotEmpty()) {
            val body = report.structure.parts.map { slice ->
                "${slice.label}：${StatsTime.formatMinutesCompact(slice.minutes)} · ${slice.shareText}"
            }
            append(section(title = "学时结构", body = bullet(body)))
        }
        if (report.targets.isNotEmpty()) {
            val body = report.targets.map { gap ->
                "${gap.label}：目标 ${StatsTime.formatDecimal(gap.target, 1)}${gap.unit}，" +
                    "实际 ${StatsTime.formatDecimal(gap.actual, 1)}${gap.unit}，${gap.gapText}"
            }
            append(section(title = "目标差距", body = bullet(body)))
        }
        if (report.moduleRows.isNotEmpty()) {
            val body = report.moduleRows.map { row ->
                "${row.label}：已修 ${row.earned}/${row.required} 学分" +
                    "（${StatsTime.formatDecimal(row.percent, 1)}%），还差 ${row.remaining}"
            }
            append(section(title = "培养方案", body = bullet(body)))
        }
        if (report.highlights.isNotEmpty()) {
            append(section(title = "本学期亮点", body = bullet(report.highlights)))
        }
    }.trim()

    /**
     * 学期对比正文。结构：关系头 → 指标对比 → 课程变化 → 归因。
     */
    fun comparison(comparison: TermComparison): String = buildString {
        // The header names the relation label and the pair text; the headline follows on the next
        // line.
        appendLine("【${comparison.relation.label} · ${comparison.pairText}】")
        appendLine(comparison.headline)

        if (comparison.metrics.isNotEmpty()) {
            val rows = comparison.metrics.map { metric ->
                listOf(metric.label, metric.previousText, metric.currentText, metric.deltaText)
            }
            // Columns are the metric name, the previous term, the current term and the change. The
            // row cells are pre-formatted text.
            val headers = listOf("指标", comparison.previousLabel, comparison.currentLabel, "变化")
            append(section(title = "指标对比", body = table(headers, rows)))
        }
        // Unchanged courses are removed before the cap is applied. Of the changed ones, at most
        // the first ten in list order are listed.
        val changedCourses = comparison.courseDeltas
            .filter { it.status != CourseDeltaStatus.UNCHANGED }
        if (changedCourses.isNotEmpty()) {
            val body = changedCourses.take(10).map { delta ->
                "《${delta.courseName}》${delta.status.label}：" +
                    "${StatsTime.formatMinutesCompact(delta.previousMinutes)} → " +
                    StatsTime.formatMinutesCompact(delta.currentMinutes)
            }
            // The extra empty line puts a blank line between this section and the one before it.
            // The same is done before the attributions.
            appendLine()
            append(section(title = "课程变化", body = bullet(body)))
        }
        if (comparison.attributions.isNotEmpty()) {
            appendLine()
            val body = comparison.attributions.map { "${it.title}：${it.detail}" }
            append(section(title = "变化归因", body = bullet(body)))
        }
    }.trim()

    /** 期末预测正文。 */
    fun forecast(forecast: StudyForecast): String = buildString {
        appendLine("【期末预测】")
        appendLine(
            "当前第 ${forecast.currentWeek} 周 / 共 ${forecast.totalWeeks} 周，" +
                forecast.weeksLeftText,
        )
        appendLine(
            "已上 ${StatsTime.formatMinutesCompact(forecast.actualTotalMinutes)}，" +
                "按周均 ${StatsTime.formatMinutesCompact(forecast.averageWeeklyMinutes)} " +
                "预计整学期 ${StatsTime.formatMinutesCompact(forecast.projectedTotalMinutes)}",
        )
        // The GPA line appears only when a projection exists, and the gap suffix only when gpaGap
        // is also non-null. A positive gap means still below target. Zero or a negative gap takes
        // the "已超目标" branch with the sign flipped, so -0.15 prints as 0.15.
        forecast.projectedGpa4?.let { gpa ->
            val gapLine = forecast.gpaGap?.let { gap ->
                if (gap > 0) "，距目标还差 ${StatsTime.formatDecimal(gap, 2)}"
                else "，已超目标 ${StatsTime.formatDecimal(-gap, 2)}"
            } ?: ""
            appendLine("预测期末绩点 ${StatsTime.formatDecimal(gpa, 2)}$gapLine")
        }

        if (forecast.loadPeaks.isNotEmpty()) {
            append(
                section(
                    title = "压力周",
                    body = bullet(forecast.loadPeaks.map { "第 $it 周" }),
                ),
            )
        }
        if (forecast.failRisks.isNotEmpty()) {
            val body = forecast.failRisks.map { risk ->
                "[${risk.level.label}] 《${risk.courseName}》：" +
                    "${risk.reasons.joinToString("；")}。${risk.suggestion}"
            }
            append(section(title = "风险提示", body = bullet(body)))
        }
    }.trim()

    /** 时间热力图正文：最忙 / 最闲结论 + 推荐空闲段。 */
    fun heatmap(model: HeatmapModel): String = buildString {
        appendLine("【时间热力图】")
        // A null busiest or quietest weekday prints "无" instead of a label.
        appendLine(
            "最忙：${model.busiestWeekday?.let { StatsTime.weekdayLabel(it) } ?: "无"}；" +
                "最闲：${model.quietestWeekday?.let { StatsTime.weekdayLabel(it) } ?: "无"}",
        )
        if (model.freeSlots.isNotEmpty()) {
            val body = model.freeSlots.map { slot ->
                "${StatsTime.weekdayLabel(slot.weekday)} ${slot.sectionText}" +
                    " · ${StatsTime.formatMinutesCompact(slot.minutes)} · ${slot.reason}"
            }
            append(section(title = "推荐空闲", body = bullet(body)))
        }
    }.trim()

    /**
     * 分享摘要：把本周与本学期的核心数字用「 · 」连成一行。
     */
    fun shareSummary(digest: WeeklyDigest?, term: TermReport?): String {
        val lines = mutableListOf<String>()
        // The digest and the term each add a line only when their hasData is true. The term's
        // average is added only when grades exist.
        digest?.takeIf { it.hasData }?.let {
            lines += "第 ${it.week} 周 ${it.totalClassCount} 节课 · ${StatsTime.formatMinutesCompact(it.totalMinutes)}"
        }
        term?.takeIf { it.hasData }?.let {
            lines += "本学期 ${it.totalSessions} 节课 · ${StatsTime.formatMinutesCompact(it.totalMinutes)}"
            if (it.grade.total > 0) {
                lines += "均分 ${it.grade.averageScore?.let { score -> StatsTime.formatDecimal(score, 1) } ?: "-"}"
            }
        }
        // When neither source added anything, a fixed prompt is returned instead of an empty
        // string.
        return if (lines.isEmpty()) "还没有可以分享的学习数据，先去设置学期和课程吧。"
        else lines.joinToString(" · ")
    }

    /** Markdown 风格表格。 */
    fun table(headers: List<String>, rows: List<List<String>>): String {
        // Without headers no table is produced, whatever the rows hold.
        if (headers.isEmpty()) return ""
        return buildString {
            appendLine(headers.joinToString(" | "))
            // The separator row has one "---" cell per header, as a Markdown table needs.
            appendLine(headers.joinToString(" | ") { "---" })
            rows.forEach { row ->
                val padded = List(headers.size) { index -> row.getOrElse(index) { "" } }
                appendLine(padded.joinToString(" | "))
            }
        }.trim()
    }

    /** 给列表加统一的 `·` 前缀。 */
    fun bullet(items: List<String>): String = items.joinToString("\n") { "· $it" }

    /** 输出一段带 【标题】 的文本块。body 为已渲染好的正文。 */
    fun section(title: String, body: String): String = buildString {
        // The block ends with a newline, so callers can append sections back to back.
        appendLine("【$title】")
        appendLine(body)
    }

    /** 把差值格式化成有正负号的文本：>0 加「+」。 */
    fun signed(value: Int): String = when {
        // For example, 3 gives "+3", -2 gives "-2" and 0 gives "0".
        value > 0 -> "+$value"
        value < 0 -> value.toString()
        else -> "0"
    }

    /** 浮点差值格式化：>0 加「+」。 */
    fun signed(value: Double, decimals: Int = 1): String = when {
        value > 0 -> "+${StatsTime.formatDecimal(value, decimals)}"
        // A negative value goes to formatDecimal unchanged, so no "+" is added. Zero is formatted
        // as 0.0 at the requested precision.
        value < 0 -> StatsTime.formatDecimal(value, decimals)
        else -> StatsTime.formatDecimal(0.0, decimals)
    }

    /** 指标块：`名称：值单位（上周 前值，变化） · 提示`。 */
    private fun metricsBlock(metrics: List<DigestMetric>): String {
        val lines = metrics.map { metric ->
            buildString {
                // A line reads like "label：12节（上周 10，+2） · hint". Value, previous value and delta
                // are used as already-formatted text.
                append(metric.label).append("：").append(metric.value)
                if (metric.unit.isNotBlank()) append(metric.unit)
                // The parenthesis appears only when a previous value exists. The delta appears
                // inside it only when deltaText is also non-null.
                metric.previousValue?.let { previous ->
                    append("（上周 ").append(previous)
                    metric.deltaText?.let { append("，").append(it) }
                    append("）")
                }
                // A blank unit or hint adds nothing, so no stray " · " is left at the end.
                if (metric.hint.isNotBlank()) append(" · ").append(metric.hint)
            }
        }
        return bullet(lines)
    }
}
