/*
 * Turns a GridSpec into text for logs or debug panels: a one-line summary, a list of warnings and
 * a short card-metrics line. Each function only reads the spec and builds new output.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

/**
 * 给开发与 QA 提供的轻量诊断：把一份 [GridSpec] 摘要成单行字符串，便于写到日志或调试面板。
 */
object GridDiagnostics {
    /** 单行摘要：列数、卡片尺寸、剩余宽度与说明。 */
    fun summarize(spec: GridSpec): String = buildString {
        // Sizes are rounded to whole dp, so a width of 179.6 prints as 180.
        append(spec.columns).append(" 列 · ")
        append("卡 ").append(spec.tileWidthDp.roundToInt())
            .append("×").append(spec.tileHeightDp.roundToInt()).append("dp · ")
        append("剩余 ").append(spec.leftoverDp.roundToInt()).append("dp · ")
        append(spec.rationale)
    }

    /** 扫描一份 [GridSpec] 的潜在问题，返回人类可读的警告列表（无问题返回空列表）。 */
    fun issues(spec: GridSpec): List<String> {
        val out = mutableListOf<String>()
        // The 0.5 dp slack means a width that rounds to the minimum is not flagged. Against a
        // minimum of 148, a width of 147.6 passes and 147.4 fails.
        if (spec.tileWidthDp + 0.5f < spec.minTileWidthDp) {
            out += "单卡 ${spec.tileWidthDp.roundToInt()}dp 小于最小卡宽 ${spec.minTileWidthDp.roundToInt()}dp"
        }
        if (spec.gapDp < 4f) {
            out += "间距 ${spec.gapDp}dp 过小，触控目标可能重叠"
        }
        if (spec.tileHeightDp < 56f) {
            out += "卡高 ${spec.tileHeightDp.roundToInt()}dp 小于最小触控高度 56dp"
        }
        // This warning fires only when both conditions hold, for example 7 columns at 110 dp each.
        if (spec.columns > 6 && spec.tileWidthDp < 120f) {
            out += "列数 ${spec.columns} 但单卡仅 ${spec.tileWidthDp.roundToInt()}dp"
        }
        return out
    }

    /** 把卡片内容尺寸摘要成短串，便于在卡片调试浮层中显示。 */
    fun metricsSummary(spec: GridSpec): String {
        // The title lines, meta visibility, padding and corner radius are all read from
        // cardMetricsFor.
        val m = cardMetricsFor(spec)
        return "标题 ${m.titleLines} 行 · 辅助信息 ${if (m.showsMeta) "显示" else "隐藏"}" +
            " · 内边距 ${m.contentPaddingDp.roundToInt()}dp · 圆角 ${m.cornerRadiusDp.roundToInt()}dp"
    }
}
