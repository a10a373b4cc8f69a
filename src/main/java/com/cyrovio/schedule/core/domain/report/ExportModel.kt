/*
 * Turns weekly digest, term report, term comparison, forecast and heatmap models into ExportSheet
 * tables of string cells, and renders a sheet as CSV text. Each sheet builder fixes a column list,
 * then maps the model's items to rows whose cells follow the same column order. export bundles
 * sheets with a title, a summary and a file name built by fileNameOf. toCsv writes the header
 * titles and then every row, passing each cell through escape. No state is shared; every method
 * depends only on its arguments.
 */
package com.cyrovio.schedule.core.domain.report

import com.cyrovio.schedule.core.domain.insight.StatsTime

/**
 * 报告导出领域模型 纯函数 只负责把各类统计模型转成简单表格 不依赖平台存储与 UI
 */
object ExportModel {

    /**
     * escape tests for a literal comma rather than SEPARATOR, so changing the separator also means
     * changing the quoting test in escape.
     */
    const val SEPARATOR = ","
    const val LINE_BREAK = "\n"

    /** 每周小结指标平铺 */
    fun weeklyDigestSheet(digest: WeeklyDigest): ExportSheet {
        // Keys are never written to CSV, since header() uses only the titles; the cells of each
        // row built below must follow this column order.
        val columns = listOf(
            ExportColumn("label", "指标"),
            ExportColumn("value", "本周"),
            ExportColumn("previous", "上周"),
            ExportColumn("delta", "变化"),
            ExportColumn("hint", "说明"),
        )
        // There is one row per metric, in digest order; value and unit are joined with no space,
        // and a null previous value or delta text becomes an empty cell.
        val rows = digest.metrics.map { metric ->
            ExportRow(
                listOf(
                    metric.label,
                    "${metric.value}${metric.unit}",
                    metric.previousValue.orEmpty(),
                    metric.deltaText.orEmpty(),
                    metric.hint,
                ),
            )
        }
        return ExportSheet(name = "每周小结", columns = columns, rows = rows)
    }

    /** 每周小结课程占比 */
    fun weeklyDigestCourseSheet(digest: WeeklyDigest): ExportSheet {
        val columns = listOf(
            ExportColumn("course", "课程"),
            ExportColumn("class_count", "课节"),
            ExportColumn("minutes", "学时(分钟)"),
            ExportColumn("share", "占比"),
        )
        // There is one row per course share, in the given order; counts and minutes are written
        // with toString, and shareText is used as already formatted.
        val rows = digest.courseShares.map { share ->
            ExportRow(
                listOf(
                    share.courseName,
                    share.classCount.toString(),
                    share.minutes.toString(),
                    share.shareText,
                ),
            )
        }
        return ExportSheet(name = "课程占比", columns = columns, rows = rows)
    }

    /** 学期报告全量指标平铺 */
    fun termReportSheet(report: TermReport): ExportSheet {
        val columns = listOf(
            ExportColumn("label", "项目"),
            ExportColumn("value", "数值"),
            ExportColumn("unit", "单位"),
            ExportColumn("note", "说明"),
        )
        // Row order is fixed: six totals, then one row per grade band, the pass rate, one row per
        // time slice and one per target. With 5 bands, 3 slices and 2 targets that gives 6+5+1+3+2
        // = 17 rows; with all three lists empty it gives only 7.
        val rows = buildList {
            add(
                ExportRow(
                    listOf("总学时", report.totalMinutes.toString(), "分钟", "学期累计"),
                ),
            )
            add(
                ExportRow(
                    listOf("上课次数", report.totalSessions.toString(), "次", "按实际发生统计"),
                ),
            )
            add(ExportRow(listOf("上课天数", report.classDays.toString(), "天", "")))
            add(ExportRow(listOf("空闲天数", report.freeDays.toString(), "天", "")))
            add(ExportRow(listOf("周均学时", report.weeklyAverageMinutes.toString(), "分钟", "")))
            add(ExportRow(listOf("最忙日", report.busiestDayText, "", "")))
            // The "成绩-", "学时-" and "目标-" label prefixes keep the groups apart, since all rows
            // share one label column.
            report.grade.bands.forEach { band ->
                add(
                    ExportRow(
                        listOf(
                            "成绩-${band.label}",
                            band.count.toString(),
                            "门",
                            "${band.lower}-${band.upper} 分 · ${band.shareText}",
                        ),
                    ),
                )
            }
            // The note shows passCount/total, so 18 passed out of 20 gives "18/20 门".
            add(
                ExportRow(
                    listOf("及格率", report.grade.passRateText, "", "${report.grade.passCount}/${report.grade.total} 门"),
                ),
            )
            report.structure.parts.forEach { slice ->
                add(
                    ExportRow(
                        listOf("学时-${slice.label}", slice.minutes.toString(), "分钟", slice.shareText),
                    ),
                )
            }
            // Actual and target values both go through StatsTime.formatDecimal with 1 as its
            // second argument; the note repeats the target with its unit, followed by the gap
            // text.
            report.targets.forEach { gap ->
                add(
                    ExportRow(
                        listOf(
                            "目标-${gap.label}",
                            StatsTime.formatDecimal(gap.actual, 1),
                            gap.unit,
                            "目标 ${StatsTime.formatDecimal(gap.target, 1)}${gap.unit} · ${gap.gapText}",
                        ),
                    ),
                )
            }
        }
        return ExportSheet(name = "学期报告", columns = columns, rows = rows)
    }

    /** 学期对比指标平铺 */
    fun comparisonSheet(comparison: TermComparison): ExportSheet {
        // The previous and current column titles come from the comparison's own labels, so they
        // differ from one comparison to the next.
        val columns = listOf(
            ExportColumn("label", "指标"),
            ExportColumn("previous", comparison.previousLabel),
            ExportColumn("current", comparison.currentLabel),
            ExportColumn("delta", "变化"),
            ExportColumn("direction", "方向"),
        )
        val rows = comparison.metrics.map { metric ->
            ExportRow(
                listOf(
                    metric.label,
                    metric.previousText,
                    metric.currentText,
                    metric.deltaText,
                    metric.direction.label,
                ),
            )
        }
        // The sheet name is the relation label followed by "对比".
        return ExportSheet(name = "${comparison.relation.label}对比", columns = columns, rows = rows)
    }

    /** 学期对比课程变化 */
    fun comparisonCourseSheet(comparison: TermComparison): ExportSheet {
        val columns = listOf(
            ExportColumn("course", "课程"),
            ExportColumn("status", "变化"),
            ExportColumn("previous_minutes", "${comparison.previousLabel}(分钟)"),
            ExportColumn("current_minutes", "${comparison.currentLabel}(分钟)"),
            ExportColumn("delta", "差值"),
        )
        // Only the delta cell goes through ReportFormatter.signed; both minute columns use plain
        // toString.
        val rows = comparison.courseDeltas.map { delta ->
            ExportRow(
                listOf(
                    delta.courseName,
                    delta.status.label,
                    delta.previousMinutes.toString(),
                    delta.currentMinutes.toString(),
                    ReportFormatter.signed(delta.delta),
                ),
            )
        }
        return ExportSheet(name = "课程变化", columns = columns, rows = rows)
    }

    /** 周预测曲线 */
    fun forecastSheet(forecast: StudyForecast): ExportSheet {
        val columns = listOf(
            ExportColumn("week", "周次"),
            ExportColumn("actual", "已发生(分钟)"),
            ExportColumn("projected", "预测(分钟)"),
            ExportColumn("kind", "类型"),
        )
        // Every point fills both minute columns; only the type cell changes, reading "预测" when
        // projected is true and "实际" otherwise.
        val rows = forecast.points.map { point ->
            ExportRow(
                listOf(
                    point.week.toString(),
                    point.actualMinutes.toString(),
                    point.projectedMinutes.toString(),
                    if (point.projected) "预测" else "实际",
                ),
            )
        }
        return ExportSheet(name = "周预测", columns = columns, rows = rows)
    }

    /** 课程负荷预测 */
    fun forecastCourseSheet(forecast: StudyForecast): ExportSheet {
        val columns = listOf(
            ExportColumn("course", "课程"),
            ExportColumn("weekly", "周均(分钟)"),
            ExportColumn("remaining", "剩余次数"),
            ExportColumn("remaining_minutes", "剩余(分钟)"),
            ExportColumn("load", "负荷分"),
            ExportColumn("risk", "风险"),
        )
        // There is one row per course item, in forecast order, and the risk is written as its
        // label.
        val rows = forecast.courses.map { item ->
            ExportRow(
                listOf(
                    item.courseName,
                    item.weeklyMinutes.toString(),
                    item.remainingSessions.toString(),
                    item.remainingMinutes.toString(),
                    item.loadScore.toString(),
                    item.risk.label,
                ),
            )
        }
        return ExportSheet(name = "课程负荷", columns = columns, rows = rows)
    }

    /** 时间热力图 */
    fun heatmapSheet(model: HeatmapModel): ExportSheet {
        val columns = listOf(
            ExportColumn("weekday", "星期"),
            ExportColumn("section", "节次"),
            ExportColumn("minutes", "学期分钟"),
            ExportColumn("avg", "周均分钟"),
            ExportColumn("class_count", "课块数"),
            ExportColumn("level", "热力等级"),
        )
        // There is one row per grid cell, in grid order; StatsTime.weekdayLabel turns the weekday
        // number into a label, and the other cells use toString.
        val rows = model.grid.cells.map { cell ->
            ExportRow(
                listOf(
                    StatsTime.weekdayLabel(cell.weekday),
                    cell.section.toString(),
                    cell.minutes.toString(),
                    cell.avgMinutes.toString(),
                    cell.classCount.toString(),
                    cell.level.toString(),
                ),
            )
        }
        return ExportSheet(name = "时间热力图", columns = columns, rows = rows)
    }

    /** 组装完整导出载荷 */
    fun export(
        title: String,
        prefix: String,
        date: String,
        summary: List<String> = emptyList(),
        sheets: List<ExportSheet> = emptyList(),
    ): ReportExport =
        ReportExport(
            title = title,
            fileName = fileNameOf(prefix, date),
            generatedAt = date,
            summary = summary,
            sheets = sheets,
        )

    /** 文件名 前缀_日期.csv */
    fun fileNameOf(prefix: String, date: String): String {
        // Both parts are trimmed and fall back when blank, so prefix "  " with date "w3" gives
        // "学习报告_w3.csv"; export stores the same date string as generatedAt.
        val safePrefix = prefix.trim().ifBlank { "学习报告" }
        val safeDate = date.trim().ifBlank { "unknown" }
        return "${safePrefix}_${safeDate}.csv"
    }

    /** 表格转 CSV 文本 */
    fun toCsv(sheet: ExportSheet): String {
        val builder = StringBuilder()
        // The header row comes first, built from the column titles, then each row follows, with
        // every cell escaped and joined by SEPARATOR.
        builder.append(sheet.header().joinToString(SEPARATOR) { escape(it) }).append(LINE_BREAK)
        sheet.rows.forEach { row ->
            builder.append(row.cells.joinToString(SEPARATOR) { escape(it) }).append(LINE_BREAK)
        }
        // trim drops the final LINE_BREAK, so the text ends without a newline; it also strips
        // whitespace at the very start of the header and at the end of the last cell.
        return builder.toString().trim()
    }

    fun escape(value: String): String {
        // Empty input returns an empty, unquoted cell.
        if (value.isEmpty()) return ""
        // A value is quoted only when it contains a comma, a double quote, a line feed or a
        // carriage return; other whitespace stays unquoted.
        val needsQuote = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        if (!needsQuote) return value
        // Inner quotes are doubled and the whole value is wrapped, so a"b,c becomes "a""b,c".
        return "\"${value.replace("\"", "\"\"")}\""
    }
}
