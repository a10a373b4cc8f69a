/*
 * Turns a metrics snapshot into either a plain-text report or a per-day CSV, reading only its
 * summary, byDay, bySource and insights. The text path stops after the title when the summary
 * reports no data. Otherwise it prints the summary lines, a bar chart of the last seven days, one
 * line per source and, when present, the insights.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 把 [VoiceMetricsSnapshot] 渲染成可导出的纯文本（ASCII 柱状图，不依赖图形库）或
 * CSV。
 */
object VoiceMetricsExporter {

    /** 渲染为纯文本报告（含按天柱状图、按来源对比、建议列表）。 */
    fun toText(snapshot: VoiceMetricsSnapshot, barWidth: Int = 16): String = buildString {
        val s = snapshot.summary
        appendLine("语音朗读统计")
        appendLine("================")

        // Returning early here leaves only the title, the rule and this line once trimEnd runs.
        if (!s.hasData) {
            appendLine("还没有朗读记录。")
            return@buildString
        }

        appendLine("会话：${s.totalSessions} 场（平均 ${"%.1f".format(s.averageSessionMinutes)} 分钟）")
        appendLine("朗读：${s.totalSegments} 段 / ${s.totalChars} 字 / ${"%.1f".format(s.totalMinutes)} 分钟")
        // Ratios are cut off by toInt rather than rounded, so 0.819 shows as 81%.
        appendLine(
            "完成率：${(s.completionRate * 100).toInt()}% · 跳过 ${s.skippedSegments} 段 · 插播 ${s.interruptions} 次"
        )
        appendLine("语速：每分钟 ${s.charsPerMinute.toInt()} 字")
        appendLine(
            "指令：${s.commandCount} 条，命中 ${s.commandsMatched} 条" +
                "（${(s.commandAccuracy * 100).toInt()}%），平均置信度 ${(s.averageConfidence * 100).toInt()}%"
        )
        appendLine(
            "活跃：${s.activeDays} 天 · 最长连续 ${s.longestStreak} 天 · " +
                "最忙时段 ${s.busiestHour?.let { "%02d:00".format(it) } ?: "—"}"
        )
        appendLine("最常听：${s.topSource?.label ?: "—"}")
        appendLine()

        // 最近 7 天的逐日小柱状图，柱长按全部天数中的最大字数缩放。
        appendLine("按天（最近 7 天）")
        val recent = snapshot.byDay.takeLast(7)
        // The scale comes from the largest day across all of byDay, not only the seven shown.
        // coerceAtLeast(1) keeps the division defined when every day has zero chars.
        val maxChars = snapshot.byDay.maxOfOrNull { it.chars }?.coerceAtLeast(1) ?: 1
        recent.forEach { day ->
            val bar = "#".repeat((day.chars / maxChars.toFloat() * barWidth).toInt()).padEnd(barWidth)
            appendLine("  ${day.date.monthValue}/${day.date.dayOfMonth}  $bar  ${day.chars} 字")
        }
        appendLine()

        appendLine("按来源")
        snapshot.bySource.forEach { b ->
            appendLine(
                "  ${b.source.label}：${b.segments} 段 / ${b.chars} 字 / " +
                    "完成率 ${(b.completionRate * 100).toInt()}%"
            )
        }

        // The insights block and its blank separator appear only when there is at least one
        // insight.
        if (snapshot.insights.isNotEmpty()) {
            appendLine()
            appendLine("建议")
            snapshot.insights.forEach { ins ->
                appendLine("  · [${ins.severity.label}] ${ins.title}：${ins.text}")
            }
        }
    }.trimEnd()

    /**
     * 按天导出 CSV（date,segments,chars,minutes,commands,interruptions）。
     */
    fun toCsv(snapshot: VoiceMetricsSnapshot): String = buildString {
        appendLine("date,segments,chars,minutes,commands,interruptions")
        // Each day gives one row in byDay order. Minutes are written with two decimals and the
        // date in its default string form.
        snapshot.byDay.forEach { d ->
            appendLine(
                "${d.date},${d.segments},${d.chars},${"%.2f".format(d.minutes)}," +
                    "${d.commands},${d.interruptions}"
            )
        }
    }
}
