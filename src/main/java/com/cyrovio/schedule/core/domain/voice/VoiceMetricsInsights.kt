/*
 * Turns aggregated voice-reading metrics into at most six user-facing tips, each produced by a
 * threshold rule that is checked in a fixed order. The summary drives every rule. The per-source
 * list only supplies detail for the summary's top source, and the per-day list only supplies the
 * busiest-day tip. There is no state, so the same inputs always give the same list.
 */
package com.cyrovio.schedule.core.domain.voice

object VoiceMetricsInsights {

    /**
     * 基于快照与历史聚合的运营建议（纯函数，便于测试）。
     */
    fun forSnapshot(
        summary: VoiceMetricsSummary,
        bySource: List<VoiceSourceMetrics>,
        byDay: List<VoiceDayMetrics>
    ): List<VoiceInsight> {
        // With no data, this single placeholder tip is returned and none of the threshold rules
        // run.
        if (!summary.hasData) {
            return listOf(
                VoiceInsight(
                    severity = VoiceInsightSeverity.Info,
                    title = "还没有朗读记录",
                    text = "在课表页点「朗读」或用今日简报开始，这里会显示完成率、语速与指令命中率。",
                )
            )
        }
        val out = ArrayList<VoiceInsight>()
        // At least three commands are needed so that one miss cannot trigger it. Percentages are
        // truncated by toInt, so an accuracy of 0.789 shows as 78%.
        if (summary.commandCount >= 3 && summary.commandAccuracy < 0.8f) {
            out.add(
                VoiceInsight(
                    severity = VoiceInsightSeverity.Warning,
                    title = "指令命中率偏低",
                    text = "最近 ${summary.commandCount} 条指令只有 ${(summary.commandAccuracy * 100).toInt()}% 被识别，去「命令帮助」用标准说法会更稳。",
                )
            )
        }
        // This needs five commands, a larger sample than the accuracy rule. Both can fire
        // together.
        if (summary.commandCount >= 5 && summary.averageConfidence < 0.7f) {
            out.add(
                VoiceInsight(
                    severity = VoiceInsightSeverity.Info,
                    title = "平均置信度 ${(summary.averageConfidence * 100).toInt()}%",
                    text = "说话时带上「今天/明天」和课程名，槽位越完整置信度越高。",
                )
            )
        }
        // Five segments with a completion rate of 0.5 fire this, while four segments never do,
        // whatever the rate.
        if (summary.totalSegments >= 5 && summary.completionRate < 0.6f) {
            out.add(
                VoiceInsight(
                    severity = VoiceInsightSeverity.Warning,
                    title = "经常没听完",
                    text = "完成率 ${(summary.completionRate * 100).toInt()}%，可以调低单段字数（设置 → 朗读内容）或开启「尊重当前朗读」。",
                )
            )
        }
        // Fast and slow are exclusive. The slow branch starts at 0.1, so a zero rate produces
        // neither tip, and 80 itself still counts as slow.
        if (summary.charsPerMinute > 300) {
            out.add(
                VoiceInsight(
                    severity = VoiceInsightSeverity.Warning,
                    title = "语速偏快",
                    text = "每分钟 ${summary.charsPerMinute.toInt()} 字，地点和座位号容易听漏；建议 1.2–1.5 倍。",
                )
            )
        } else if (summary.charsPerMinute in 0.1f..80f && summary.totalSegments >= 5) {
            out.add(
                VoiceInsight(
                    severity = VoiceInsightSeverity.Info,
                    title = "语速偏慢",
                    text = "每分钟 ${summary.charsPerMinute.toInt()} 字，课表较长时可以临时说「快一点」。",
                )
            )
        }
        // The division is done in floats to avoid integer truncation. For example, 3 interruptions
        // over 4 sessions gives 0.75, which is above 0.5 and is shown as "0.8".
        if (summary.totalSessions >= 3 && summary.interruptions.toFloat() / summary.totalSessions > 0.5f) {
            out.add(
                VoiceInsight(
                    severity = VoiceInsightSeverity.Warning,
                    title = "插播较多",
                    text = "平均每场朗读有 ${"%.1f".format(summary.interruptions.toFloat() / summary.totalSessions)} 次插播，考虑关闭「页面切换播报」或把提醒改为排队。",
                )
            )
        }
        if (summary.longestStreak >= 3) {
            out.add(
                VoiceInsight(
                    severity = VoiceInsightSeverity.Positive,
                    title = "连续朗读 ${summary.longestStreak} 天",
                    text = "保持这个节奏，课前听一遍简报比临时翻课表更省注意力。",
                )
            )
        }
        val topSource = summary.topSource
        if (topSource != null) {
            // A top source with no matching bucket, or a bucket with zero chars, silently yields
            // no tip.
            val bucket = bySource.find { it.source == topSource }
            if (bucket != null && bucket.chars > 0) {
                out.add(
                    VoiceInsight(
                        severity = VoiceInsightSeverity.Info,
                        title = "最常听：${topSource.label}",
                        text = "共 ${bucket.segments} 段、${bucket.chars} 字；完成率 ${(bucket.completionRate * 100).toInt()}%。",
                    )
                )
            }
        }
        // On ties, maxByOrNull keeps the first day with the highest chars. A single day is ignored
        // because a busiest day means nothing there.
        val busiestDay = byDay.maxByOrNull { it.chars }
        if (byDay.size >= 2 && busiestDay != null) {
            out.add(
                VoiceInsight(
                    severity = VoiceInsightSeverity.Info,
                    title = "朗读最多的一天",
                    text = "${busiestDay.date.monthValue}月${busiestDay.date.dayOfMonth}日，${busiestDay.chars} 字、${busiestDay.segments} 段。",
                )
            )
        }
        // Up to eight tips can be produced. Keeping the first six drops the later ones first, such
        // as the top-source and busiest-day tips, so the order of checks above sets priority.
        return out.riaTrim()
    }

    private fun List<VoiceInsight>.riaTrim(): List<VoiceInsight> = take(6)
}
