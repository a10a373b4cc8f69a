/*
 * Renders the voice briefing page for one VoiceBrief and the selected BriefScope. It stacks a
 * scope switcher, an overview card, the highlight, timeline and section blocks (each only when it
 * has content), a quick-action grid and a preview of the read-aloud script. It holds no state of
 * its own. Scope taps, play, settings and action commands go out through callbacks, and the caller
 * must pass a new brief and scope back in for the page to change. VoiceHighlightRow turns each
 * highlight kind into a coloured label chip.
 */
package com.cyrovio.schedule.compose.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsSegmented
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.voice.BriefHighlight
import com.cyrovio.schedule.core.domain.voice.BriefHighlightKind
import com.cyrovio.schedule.core.domain.voice.BriefScope
import com.cyrovio.schedule.core.domain.voice.SpeechSegmenter
import com.cyrovio.schedule.core.domain.voice.VoiceBrief

/** 语音简报页：概览、重点、时间轴、分组内容、快捷动作与朗读稿预览。 */
@Composable
fun BriefingScreen(
    brief: VoiceBrief,
    scope: BriefScope,
    onScopeChange: (BriefScope) -> Unit,
    onBack: () -> Unit,
    onPlay: () -> Unit = {},
    onAction: (String) -> Unit = {},
    onOpenSettings: () -> Unit = {},
) {
    // The status label in the header only reflects brief.hasUrgent. The title is built from the
    // scope's own label, so it changes when the caller passes in a new scope.
    VoicePageScaffold(
        title = "${scope.label}简报",
        subtitle = "${brief.dateLabel} · ${brief.weekdayLabel}",
        onBack = onBack,
        statusLabel = if (brief.hasUrgent) "有重点" else "平稳",
        actions = {
            VoiceIconButton(
                contentDescription = "打开语音设置",
                icon = VoiceIcon.ChevronRight,
                onClick = onOpenSettings,
            )
        },
    ) {
        // indexOf returns -1 for a scope not found in entries, and coerceAtLeast(0) then falls
        // back to the first segment. getOrNull drops an out-of-range tap instead of throwing. The
        // control does not move its own selection; it only shows what the caller passes back as
        // scope.
        DsSegmented(
            options = BriefScope.entries.map { it.label },
            selectedIndex = BriefScope.entries.indexOf(scope).coerceAtLeast(0),
            onSelect = { i -> BriefScope.entries.getOrNull(i)?.let(onScopeChange) },
        )

        VoiceSection(title = "概览", trailing = brief.generatedAtLabel) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // The exam chip and its leading spacer sit inside the same if, so a day with no
                // exams leaves no stray 6dp gap after the task chip.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VoiceStatChip(brief.greeting, DsColor.primary)
                    Spacer(Modifier.width(6.dp))
                    VoiceStatChip("${brief.metrics.courseCount} 门课", DsColor.info)
                    Spacer(Modifier.width(6.dp))
                    VoiceStatChip("${brief.metrics.taskCount} 项作业", DsColor.warning)
                    if (brief.metrics.examCount > 0) {
                        Spacer(Modifier.width(6.dp))
                        VoiceStatChip("${brief.metrics.examCount} 场考试", DsColor.error)
                    }
                }
                DsText(
                    text = brief.headline,
                    style = DsType.title.copy(fontSize = 19.sp, fontWeight = FontWeight.W700, lineHeight = 27.sp),
                    maxLines = 4,
                )
                DsText(text = brief.summary, style = DsType.body, maxLines = 5)
                // The waveform is static here (active = false). It is only a visual cue: level
                // 0.72 when something is urgent, 0.42 otherwise.
                VoiceWaveform(
                    level = if (brief.hasUrgent) 0.72f else 0.42f,
                    active = false,
                    modifier = Modifier.height(38.dp),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The estimate comes from brief.durationMs() formatted by SpeechSegmenter. The
                    // sentence count is the script's segmentCount, the same number shown in the
                    // preview section below.
                    DsText(
                        text = "约 ${SpeechSegmenter.formatDuration(brief.durationMs())} · ${brief.script.segmentCount} 句",
                        style = DsType.rowDesc,
                        modifier = Modifier.weight(1f),
                    )
                    VoiceActionButton(
                        label = "朗读简报",
                        onClick = onPlay,
                        icon = VoiceIcon.Play,
                    )
                }
            }
        }

        // The whole highlights section, header included, is left out when there are no highlights.
        if (brief.highlights.isNotEmpty()) {
            VoiceSection(title = "重点", trailing = "${brief.highlights.size} 条") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // A divider goes only between rows. With three highlights, indices 0 and 1 get
                    // one, and index 2, the lastIndex, does not.
                    brief.highlights.forEachIndexed { index, highlight ->
                        VoiceHighlightRow(highlight)
                        if (index != brief.highlights.lastIndex) VoiceRowDivider()
                    }
                }
            }
        }

        if (brief.timeline.isNotEmpty()) {
            VoiceSection(title = "时间轴", trailing = "${brief.timeline.size} 项") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each timeline entry is a fixed 88dp time column, a coloured dot and a
                    // weighted text column. The fixed width keeps the dots and titles lined up
                    // across entries whatever the time label's length.
                    brief.timeline.forEach { entry ->
                        Row(verticalAlignment = Alignment.Top) {
                            DsText(
                                text = entry.timeLabel,
                                style = DsType.sectionHeader.copy(fontSize = 11.5.sp),
                                modifier = Modifier.width(88.dp),
                                maxLines = 2,
                            )
                            // Only Exam entries get the error colour. Every other kind, including
                            // overdue or due-today tasks, uses the primary colour.
                            val color = if (entry.kind == BriefHighlightKind.Exam) {
                                DsColor.error
                            } else {
                                DsColor.primary
                            }
                            // The dot is offset 4dp down from the row's top edge, because the row
                            // aligns its children to Alignment.Top.
                            Box(
                                modifier = Modifier
                                    .padding(top = 4.dp)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(color),
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                DsText(
                                    text = entry.title,
                                    style = DsType.rowTitle.copy(fontSize = 14.5.sp),
                                    maxLines = 2,
                                )
                                // A blank subtitle, whether empty or only whitespace, is skipped,
                                // so the row shrinks to the title alone.
                                if (entry.subtitle.isNotBlank()) {
                                    DsText(
                                        text = entry.subtitle,
                                        style = DsType.rowDesc,
                                        maxLines = 2,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sections whose isEmpty is true are dropped before rendering. The trailing count is the
        // section's lines.size.
        brief.sections.filterNot { it.isEmpty }.forEach { section ->
            VoiceSection(title = section.title, trailing = "${section.lines.size} 项") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    section.lines.forEach { line ->
                        Row(verticalAlignment = Alignment.Top) {
                            // A small 4dp bullet in the helper colour, pushed 6dp down next to the
                            // top-aligned line text.
                            Box(
                                modifier = Modifier
                                    .padding(top = 6.dp)
                                    .size(4.dp)
                                    .clip(CircleShape)
                                    .background(DsColor.textHelper),
                            )
                            Spacer(Modifier.width(8.dp))
                            DsText(
                                text = line,
                                style = DsType.rowDesc.copy(color = DsColor.textBody),
                                modifier = Modifier.weight(1f),
                                maxLines = 3,
                            )
                        }
                    }
                }
            }
        }

        // Unlike the blocks above, this section is always shown, even when brief.actions is empty
        // and the column has no rows.
        VoiceSection(title = "快捷动作") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Actions are laid out two per row. For example, five actions chunk into sizes 2,
                // 2 and 1.
                brief.actions.chunked(2).forEach { chunk ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        chunk.forEach { action ->
                            VoiceActionButton(
                                label = action.label,
                                onClick = { onAction(action.command) },
                                modifier = Modifier.weight(1f),
                                false,
                            )
                        }
                        // A lone action in the last row is paired with a spacer of equal weight.
                        // Its button then takes half the width, like the others, instead of
                        // stretching across the row.
                        if (chunk.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // Only the first four segments are previewed, numbered from 1 on a chip. The trailing
        // count still shows the full segmentCount.
        VoiceSection(title = "朗读稿预览", trailing = "${brief.script.segmentCount} 句") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                brief.script.segments.take(4).forEachIndexed { index, segment ->
                    Row(verticalAlignment = Alignment.Top) {
                        VoiceStatChip("${index + 1}", DsColor.primary)
                        Spacer(Modifier.width(8.dp))
                        DsText(
                            text = segment.text,
                            style = DsType.rowDesc.copy(color = DsColor.textBody),
                            modifier = Modifier.weight(1f),
                            maxLines = 3,
                        )
                    }
                }
                // The hint gives the remainder. With seven segments, four are shown and the text
                // reports 7 - 4 = 3 more.
                if (brief.script.segmentCount > 4) {
                    DsText(
                        text = "还有 ${brief.script.segmentCount - 4} 句，进入朗读页可逐段控制。",
                        style = DsType.rowDesc,
                    )
                }
            }
        }
        // Extra bottom spacing after the last section.
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * When is used as an expression with no else branch. Every highlight kind therefore needs a label
 * and colour here, and a newly added kind must get a branch before this compiles. Overdue tasks
 * share the error colour with exams, and due-today items share the warning colour with short
 * transfers.
 */
@Composable
private fun VoiceHighlightRow(highlight: BriefHighlight) {
    val (label, color) = when (highlight.kind) {
        BriefHighlightKind.Exam -> "考试" to DsColor.error
        BriefHighlightKind.OverdueTask -> "逾期" to DsColor.error
        BriefHighlightKind.DueToday -> "截止" to DsColor.warning
        BriefHighlightKind.OngoingClass -> "进行中" to DsColor.primary
        BriefHighlightKind.NextClass -> "下一门" to DsColor.primary
        BriefHighlightKind.ShortTransfer -> "赶课" to DsColor.warning
        BriefHighlightKind.LongGap -> "空档" to DsColor.info
        BriefHighlightKind.LongDay -> "满课" to DsColor.info
        BriefHighlightKind.NoClass -> "没课" to DsColor.success
        BriefHighlightKind.TomorrowPreview -> "明日" to DsColor.textHelper
    }
    // The chip keeps its natural width. The text takes the remaining width through weight(1f) and
    // wraps to at most four lines beside the top-aligned chip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        VoiceStatChip(label, color)
        Spacer(Modifier.width(10.dp))
        DsText(
            text = highlight.text,
            style = DsType.rowDesc.copy(color = DsColor.textBody),
            modifier = Modifier.weight(1f),
            maxLines = 4,
        )
    }
}
