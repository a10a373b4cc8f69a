/*
 * Renders the read-aloud home screen from a SpeechScript and a ReadAloudSnapshot, and hands every
 * user action back through callback parameters, so playback and command state stay with the
 * caller. An empty script shows only an empty-state prompt. Otherwise the screen shows, in order:
 * a card for the current segment with transport controls, script totals, a command bar, one block
 * per script section with a row per segment, and a footer of links. Each row's playback state
 * comes from segmentState. The status chip text and colour come from two exhaustive mappings over
 * ReadAloudStatus.
 */
package com.cyrovio.schedule.compose.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.voice.ReadAloudSnapshot
import com.cyrovio.schedule.core.domain.voice.ReadAloudStatus
import com.cyrovio.schedule.core.domain.voice.SpeechScript
import com.cyrovio.schedule.core.domain.voice.SpeechSegmenter
import com.cyrovio.schedule.core.domain.voice.VoiceCommandParse
import com.cyrovio.schedule.core.domain.voice.VoiceCommandSuggestion

/**
 * Every callback defaults to a no-op, so a caller can pass only script and snapshot. The speed
 * value feeds both the header label and the estimated duration.
 */
@Composable
fun VoiceHomeScreen(
    script: SpeechScript,
    snapshot: ReadAloudSnapshot,
    speed: Float = 1.0f,
    commandText: String = "",
    commandResult: VoiceCommandParse? = null,
    mutedSegmentIds: Set<String> = emptySet(),
    onCommandTextChange: (String) -> Unit = {},
    onCommandSubmit: () -> Unit = {},
    onCommandSuggestion: (VoiceCommandSuggestion) -> Unit = {},
    onPlayPause: () -> Unit = {},
    onPrevious: () -> Unit = {},
    onNext: () -> Unit = {},
    onRepeat: () -> Unit = {},
    onStop: () -> Unit = {},
    onSegmentPlay: (segmentId: String) -> Unit = {},
    onSegmentRepeat: (segmentId: String) -> Unit = {},
    onSegmentMute: (segmentId: String) -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onOpenHelp: () -> Unit = {},
    onOpenBriefing: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    // The speed label uses one decimal, so 1.0f gives "1.0×" and 0.75f gives "0.8×". String.format
    // uses the default locale, so some locales show a comma instead of a point.
    VoicePageScaffold(
        title = "语音朗读",
        subtitle = "课表 · 作业 · 考试 · 简报",
        onBack = onBack,
        actionLabel = "%.1f×".format(speed),
        actionContent = {
            VoiceIconButton(
                contentDescription = "打开命令帮助",
                icon = VoiceIcon.ChevronRight,
                onClick = onOpenHelp,
            )
        },
    ) {
        // An empty script leaves nothing to preview, so the screen offers the briefing instead.
        if (script.isEmpty) {
            VoiceSection(title = "朗读预览") {
                VoiceEmptyState(
                    title = "还没有可朗读的内容",
                    description = "先在课表或作业页添加内容，或让助理生成一份今日简报。",
                    actionLabel = "打开今日简报",
                    onAction = onOpenBriefing,
                )
            }
            // Returning from the scaffold's content lambda stops everything below, so no stats,
            // command bar or section list is drawn for an empty script.
            return@VoicePageScaffold
        }

        val current = snapshot.current
        // Falls back to the first segment when there is no current item or its id is not found in
        // the script. Before playback starts, the card therefore previews the opening line.
        val currentSegment = current?.let { script.segmentById(it.segmentId) }
            ?: script.segments.firstOrNull()
        // The section lookup is kept nullable, and each use below checks for null.
        val currentSection = currentSegment?.let { script.sectionOf(it.id) }

        VoiceSection(title = "正在朗读", actionLabel = currentSection?.title) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VoiceStatChip(
                        label = statusLabel(snapshot.status),
                        color = statusColor(snapshot.status),
                    )
                    Spacer(Modifier.width(6.dp))
                    if (currentSection != null) {
                        DsText(
                            text = currentSection.title,
                            style = DsType.rowDesc,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                        )
                    }
                }
                // The placeholder appears only when no segment could be resolved at all.
                DsText(
                    text = currentSegment?.text ?: "准备开始朗读",
                    style = DsType.title.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                )
                // The spoken form is shown only when it differs from the displayed text.
                if (currentSegment != null && currentSegment.hasPronunciationDiff) {
                    DsText(
                        text = "读法：${currentSegment.spokenText}",
                        style = DsType.rowDesc.copy(color = DsColor.primary),
                        maxLines = 3,
                    )
                }
                // The waveform animates only for Playing. Interrupted counts as not playing here,
                // unlike in the segment rows.
                VoiceWaveform(
                    progress = snapshot.progress,
                    playing = snapshot.status == ReadAloudStatus.Playing,
                )
                VoiceTransport(
                    snapshot = snapshot,
                    onPlayPause = onPlayPause,
                    onPrevious = onPrevious,
                    onNext = onNext,
                    onRepeat = onRepeat,
                    onStop = onStop,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The current segment counts as in progress. For example, completedCount 2
                    // plus a current item, with totalCount 5, shows "第 3 / 5 段". With no current
                    // item it shows "第 2 / 5 段".
                    DsText(
                        text = "第 ${snapshot.completedCount + (if (snapshot.current == null) 0 else 1)} / ${snapshot.totalCount} 段",
                        style = DsType.rowDesc,
                        modifier = Modifier.weight(1f),
                    )
                    DsText(
                        text = "剩余 ${SpeechSegmenter.formatDuration(snapshot.remainingMs)}",
                        style = DsType.rowDesc,
                    )
                }
                // This bar is driven by the same progress value as the waveform.
                VoiceConfidenceBar(progress = snapshot.progress)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            VoiceStatBlock("段数", "${script.segmentCount}", Modifier.weight(1f))
            VoiceStatBlock("字数", "${script.charCount}", Modifier.weight(1f))
            // The estimate is computed at the current speed, so it changes together with the
            // header label.
            VoiceStatBlock("预计", SpeechSegmenter.formatDuration(script.durationMs(speed)), Modifier.weight(1f))
        }

        VoiceSection(title = "说一句", actionLabel = "指令") {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                VoiceCommandBar(
                    value = commandText,
                    onValueChange = onCommandTextChange,
                    onSubmit = onCommandSubmit,
                    parsed = commandResult,
                    onSuggestion = onCommandSuggestion,
                )
            }
        }

        // Each script section becomes its own block, with a header button that starts from that
        // section's first segment.
        for (section in script.sections) {
            VoiceSection(
                title = section.title,
                actionLabel = "${section.segments.size} 句",
                actionContent = {
                    val onFirstSegment = remember(section, onSegmentPlay) {
                        {
                            // In an empty section the click does nothing, because firstOrNull
                            // yields null.
                            section.segments.firstOrNull()?.let { onSegmentPlay(it.id) }
                            // The let chain evaluates to Unit?, so the explicit Unit gives the
                            // lambda the () -> Unit type that onClick expects.
                            Unit
                        }
                    }
                    VoiceIconButton(
                        contentDescription = "从「${section.title}」开始朗读",
                        icon = VoiceIcon.Play,
                        onClick = onFirstSegment,
                        size = 34.dp,
                    )
                },
            ) {
                Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    for ((i, segment) in section.segments.withIndex()) {
                        // State is recomputed from the snapshot on every recomposition, so rows
                        // follow playback without any local state.
                        val state = segmentState(segment.id, snapshot)
                        // Each row gets its own remembered lambdas that bind the segment id, keyed
                        // so they are rebuilt only when the segment or the callback changes.
                        val onPlaySegment = remember(onSegmentPlay, segment) { { onSegmentPlay(segment.id) } }
                        val onRepeatSegment = remember(onSegmentRepeat, segment) { { onSegmentRepeat(segment.id) } }
                        val onMuteSegment = remember(onSegmentMute, segment) { { onSegmentMute(segment.id) } }
                        // The index is 1-based within its section, not across the whole script.
                        // The row receives both the written text and its spoken form, and is
                        // marked muted when its id is in mutedSegmentIds.
                        VoiceSegmentRow(
                            index = i + 1,
                            total = section.segments.size,
                            spokenText = segment.text,
                            pronunciation = segment.spokenText,
                            pauseMs = segment.pauseAfterMs,
                            state = state,
                            muted = segment.id in mutedSegmentIds,
                            onPlay = onPlaySegment,
                            onRepeat = onRepeatSegment,
                            onMute = onMuteSegment,
                        )
                        // Dividers go only between rows, never after the last one.
                        if (i != section.segments.lastIndex) VoiceRowDivider()
                    }
                }
            }
        }

        VoiceSection(title = "更多") {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The footer pairs the briefing link with voice settings. The full command list
                // gets its own full-width button below.
                VoiceFooter("打开今日简报", onOpenBriefing, "语音设置", onOpenSettings)
                VoiceActionButton("查看全部语音指令", onOpenHelp, Modifier.fillMaxWidth(), false)
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Shows the value above its label, each limited to one line. The caller passes a weight so the
 * three blocks share the row equally.
 */
@Composable
private fun VoiceStatBlock(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        DsText(
            text = value,
            style = DsType.title.copy(fontSize = 17.sp),
            maxLines = 1,
        )
        DsText(text = label, style = DsType.sectionHeader, maxLines = 1)
    }
}

/**
 * As an expression, this when must cover every ReadAloudStatus, so a new status fails to compile
 * until it gets a label.
 */
private fun statusLabel(status: ReadAloudStatus): String = when (status) {
    ReadAloudStatus.Playing -> "播放中"
    ReadAloudStatus.Paused -> "已暂停"
    ReadAloudStatus.Interrupted -> "插播中"
    ReadAloudStatus.Completed -> "已读完"
    ReadAloudStatus.Idle -> "待开始"
}

@Composable
private fun statusColor(status: ReadAloudStatus): Color = when (status) {
    ReadAloudStatus.Playing -> DsColor.primary
    ReadAloudStatus.Paused -> DsColor.warning
    ReadAloudStatus.Interrupted -> DsColor.info
    ReadAloudStatus.Completed -> DsColor.success
    ReadAloudStatus.Idle -> DsColor.textHelper
}

// An interrupted current segment is shown as playing.
private fun segmentState(segmentId: String, snapshot: ReadAloudSnapshot): SegmentPlaybackState {
    // Only the current segment can be Playing or Paused. Every check compares the snapshot's
    // current segment id with the row's id.
    if (snapshot.current?.segmentId == segmentId && snapshot.status == ReadAloudStatus.Playing) {
        return SegmentPlaybackState.Playing
    }
    if (snapshot.current?.segmentId == segmentId && snapshot.status == ReadAloudStatus.Interrupted) {
        return SegmentPlaybackState.Playing
    }
    // A paused current segment shows as paused, not idle.
    if (snapshot.current?.segmentId == segmentId && snapshot.status == ReadAloudStatus.Paused) {
        return SegmentPlaybackState.Paused
    }
    // This is reached by any segment that is not the current one, and also by the current one when
    // the status is Completed or Idle. For example, with status Completed, a current segment that
    // also appears in completed shows as Finished.
    if (snapshot.completed.any { it.segmentId == segmentId }) return SegmentPlaybackState.Finished
    // Everything else is Idle, including the current segment under Idle status when it is not in
    // the completed list.
    return SegmentPlaybackState.Idle
}
