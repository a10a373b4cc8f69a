package com.cyrovio.schedule.compose.voice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsInputCapsule
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.voice.ReadAloudSnapshot
import com.cyrovio.schedule.core.domain.voice.ReadAloudStatus
import com.cyrovio.schedule.core.domain.voice.VoiceCommandParse
import com.cyrovio.schedule.core.domain.voice.VoiceCommandSuggestion

/**
 * 语音页外壳：返回 + 标题 / 副标题 + 右侧徽章（[statusLabel] / [trailingCount] / [actionLabel] / [badge]
 * 同一位置的不同叫法）+ 动作，下面是可滚动的内容列。
 */
@Composable
fun VoicePageScaffold(
    title: String,
    subtitle: String = "",
    onBack: () -> Unit,
    statusLabel: String? = null,
    trailingCount: String? = null,
    actionLabel: String? = null,
    badge: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    actionContent: @Composable RowScope.() -> Unit = actions,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            VoiceActionButton("返回", onBack, primary = false)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                DsText(title, DsType.pageTitle, maxLines = 1)
                if (subtitle.isNotBlank()) DsText(subtitle, DsType.helper, maxLines = 1)
            }
            (statusLabel ?: trailingCount ?: actionLabel ?: badge)?.let {
                DsBadge(it, DsBadgeKind.Primary)
                Spacer(Modifier.width(6.dp))
            }
            actionContent()
        }
        content()
    }
}

/** 分区卡：标题（[title] 或 [header]）+ 说明 + 右侧文字或控件。 */
@Composable
fun VoiceSection(
    title: String = "",
    subtitle: String? = null,
    trailing: String? = null,
    actionLabel: String? = trailing,
    actionContent: (@Composable () -> Unit)? = null,
    header: String = title,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                DsText(header, DsType.sectionHeader, maxLines = 1)
                if (!subtitle.isNullOrBlank()) DsText(subtitle, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
            }
            if (actionLabel != null) DsText(actionLabel, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
            if (actionContent != null) {
                Spacer(Modifier.width(6.dp))
                actionContent()
            }
        }
        DsGroupCard(content = content)
    }
}

@Composable
fun VoiceIconButton(contentDescription: String, icon: VoiceIcon, onClick: () -> Unit, size: Dp = 40.dp) {
    val tint = DsColor.primary
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(DsColor.primarySoft)
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(size * 0.45f)) { drawVoiceIcon(icon, tint) }
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawVoiceIcon(icon: VoiceIcon, tint: Color) {
    val w = size.width
    val h = size.height
    val stroke = w * 0.12f
    when (icon) {
        VoiceIcon.Play -> drawPath(Path().apply { moveTo(w * 0.2f, 0f); lineTo(w, h / 2); lineTo(w * 0.2f, h); close() }, tint)
        VoiceIcon.Pause -> {
            drawLine(tint, Offset(w * 0.3f, 0f), Offset(w * 0.3f, h), stroke * 1.6f)
            drawLine(tint, Offset(w * 0.7f, 0f), Offset(w * 0.7f, h), stroke * 1.6f)
        }
        VoiceIcon.Previous, VoiceIcon.Next -> {
            val dir = if (icon == VoiceIcon.Next) 1f else -1f
            val cx = w / 2
            drawPath(Path().apply { moveTo(cx - dir * w * 0.4f, 0f); lineTo(cx + dir * w * 0.3f, h / 2); lineTo(cx - dir * w * 0.4f, h); close() }, tint)
            drawLine(tint, Offset(cx + dir * w * 0.42f, 0f), Offset(cx + dir * w * 0.42f, h), stroke)
        }
        VoiceIcon.Repeat -> drawCircle(tint, radius = w * 0.4f, style = androidx.compose.ui.graphics.drawscope.Stroke(stroke))
        VoiceIcon.Stop -> drawRect(tint, topLeft = Offset(w * 0.1f, h * 0.1f), size = androidx.compose.ui.geometry.Size(w * 0.8f, h * 0.8f))
        VoiceIcon.Volume, VoiceIcon.Mute -> {
            drawPath(Path().apply { moveTo(0f, h * 0.35f); lineTo(w * 0.3f, h * 0.35f); lineTo(w * 0.6f, 0f); lineTo(w * 0.6f, h); lineTo(w * 0.3f, h * 0.65f); lineTo(0f, h * 0.65f); close() }, tint)
            if (icon == VoiceIcon.Mute) drawLine(tint, Offset(w * 0.7f, h * 0.3f), Offset(w, h * 0.7f), stroke, StrokeCap.Round)
        }
        VoiceIcon.ChevronRight -> {
            drawLine(tint, Offset(w * 0.3f, h * 0.1f), Offset(w * 0.75f, h / 2), stroke, StrokeCap.Round)
            drawLine(tint, Offset(w * 0.75f, h / 2), Offset(w * 0.3f, h * 0.9f), stroke, StrokeCap.Round)
        }
        VoiceIcon.Check -> {
            drawLine(tint, Offset(w * 0.1f, h * 0.55f), Offset(w * 0.4f, h * 0.85f), stroke, StrokeCap.Round)
            drawLine(tint, Offset(w * 0.4f, h * 0.85f), Offset(w * 0.9f, h * 0.15f), stroke, StrokeCap.Round)
        }
    }
}

@Composable
fun VoiceEmptyState(
    title: String,
    message: String = "",
    description: String = message,
    actionText: String? = null,
    actionLabel: String? = actionText,
    onAction: () -> Unit = {},
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        DsText(title, DsType.rowTitle, maxLines = 2)
        if (description.isNotBlank()) DsText(description, DsType.rowDesc)
        if (actionLabel != null) VoiceActionButton(actionLabel, onAction)
    }
}

@Composable
fun VoiceStatChip(label: String, color: Color = DsColor.primary, tint: Color = color) {
    DsText(
        label,
        DsType.badge.copy(color = tint, fontWeight = FontWeight.W600),
        Modifier.clip(CircleShape).background(tint.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp),
        maxLines = 1,
    )
}

/** 朗读波形：[progress]（或 [level]）决定填充的柱数，播放时高亮。 */
@Composable
fun VoiceWaveform(
    progress: Float = 0f,
    playing: Boolean = false,
    modifier: Modifier = Modifier,
    level: Float = progress,
    active: Boolean = playing,
) {
    val on = if (active) DsColor.primary else DsColor.primary.copy(alpha = 0.6f)
    val off = DsColor.lineSoft
    Canvas(modifier.fillMaxWidth().height(28.dp)) {
        val bars = 32
        val gap = size.width / bars
        for (i in 0 until bars) {
            val fraction = 0.3f + 0.7f * (((i * 7) % 11) / 10f)
            val x = gap * i + gap / 2
            val barH = size.height * fraction
            val color = if (i < (level.coerceIn(0f, 1f) * bars)) on else off
            drawLine(color, Offset(x, (size.height - barH) / 2), Offset(x, (size.height + barH) / 2), gap * 0.45f, StrokeCap.Round)
        }
    }
}

/** 传输控制：上一段 / 播放暂停 / 下一段 / 重复 / 停止。 */
@Composable
fun VoiceTransport(
    snapshot: ReadAloudSnapshot,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onRepeat: () -> Unit,
    onStop: () -> Unit,
) {
    val playing = snapshot.status == ReadAloudStatus.Playing || snapshot.status == ReadAloudStatus.Interrupted
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        VoiceIconButton("上一段", VoiceIcon.Previous, onPrevious)
        VoiceIconButton(if (playing) "暂停" else "播放", if (playing) VoiceIcon.Pause else VoiceIcon.Play, onPlayPause, size = 52.dp)
        VoiceIconButton("下一段", VoiceIcon.Next, onNext)
        VoiceIconButton("重复这一段", VoiceIcon.Repeat, onRepeat)
        VoiceIconButton("停止", VoiceIcon.Stop, onStop)
    }
}

@Composable
fun VoiceConfidenceBar(progress: Float) {
    Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(DsColor.lineSoft)) {
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(DsColor.primary))
    }
}

/** 指令栏：输入一句话（识别出的文字）并执行；下面显示解析结果与建议说法。 */
@Composable
fun VoiceCommandBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    parsed: VoiceCommandParse?,
    onSuggestion: (VoiceCommandSuggestion) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsInputCapsule(value, onValueChange, "说一句，例如「明天有什么课」", Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            VoiceActionButton("执行", onSubmit)
        }
        val command = parsed?.single()
        if (command != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                VoiceStatChip(
                    if (command.isUnknown) "未识别" else "${(command.confidence * 100).toInt()}%",
                    if (command.isUnknown) DsColor.warning else DsColor.success,
                )
                Spacer(Modifier.width(8.dp))
                DsText(command.describe(), DsType.rowDesc.copy(color = DsColor.textBody), Modifier.weight(1f), maxLines = 2)
            }
            parsed.suggestions.forEach { suggestion ->
                DsText(
                    "试试：${suggestion.phrase}",
                    DsType.rowDesc.copy(color = DsColor.primary),
                    Modifier.clickable { onSuggestion(suggestion) }.padding(vertical = 2.dp),
                    maxLines = 1,
                )
            }
        }
    }
}

/** 朗读稿的一句：序号、原文、读法、停顿与状态，可单句播放 / 重复 / 静音。 */
@Composable
fun VoiceSegmentRow(
    index: Int,
    total: Int,
    spokenText: String,
    pronunciation: String,
    pauseMs: Int,
    state: SegmentPlaybackState,
    muted: Boolean,
    onPlay: () -> Unit,
    onRepeat: () -> Unit,
    onMute: () -> Unit,
) {
    val color = when (state) {
        SegmentPlaybackState.Playing -> DsColor.primary
        SegmentPlaybackState.Paused -> DsColor.warning
        SegmentPlaybackState.Finished -> DsColor.textHelper
        SegmentPlaybackState.Idle -> DsColor.textBody
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        DsText("$index/$total", DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            DsText(spokenText, DsType.rowDesc.copy(color = if (muted) DsColor.textPlaceholder else color), maxLines = 3)
            if (pronunciation != spokenText) DsText("读法：$pronunciation", DsType.badge.copy(color = DsColor.textHelper), maxLines = 2)
            DsText("停顿 $pauseMs 毫秒", DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 1)
        }
        VoiceIconButton("重复", VoiceIcon.Repeat, onRepeat, size = 30.dp)
        Spacer(Modifier.width(6.dp))
        VoiceIconButton(if (muted) "取消静音" else "静音", if (muted) VoiceIcon.Mute else VoiceIcon.Volume, onMute, size = 30.dp)
    }
}

@Composable
fun VoiceRowDivider() = DsDivider(inset = 14.dp)

/**
 * 页脚两枚按钮。两种叫法：(helperText, helperAction, secondaryText, secondaryAction) 或
 * (resetLabel, onReset, secondaryLabel, onSecondary)。
 */
@Composable
fun VoiceFooter(
    helperText: String = "",
    helperAction: () -> Unit = {},
    secondaryText: String = "",
    secondaryAction: () -> Unit = {},
    secondaryLabel: String = secondaryText,
    onSecondary: () -> Unit = secondaryAction,
    resetLabel: String = helperText,
    onReset: () -> Unit = helperAction,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (resetLabel.isNotBlank()) VoiceActionButton(resetLabel, onReset, Modifier.weight(1f))
        if (secondaryLabel.isNotBlank()) VoiceActionButton(secondaryLabel, onSecondary, Modifier.weight(1f), false)
    }
}

@Composable
fun VoiceActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    icon: VoiceIcon? = null,
) {
    val fg = if (primary) DsColor.onPrimary else DsColor.primary
    Row(
        modifier
            .clip(CircleShape)
            .background(if (primary) DsColor.primary else DsColor.primarySoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Canvas(Modifier.size(12.dp)) { drawVoiceIcon(icon, fg) }
            Spacer(Modifier.width(6.dp))
        }
        DsText(label, DsType.rowDesc.copy(color = fg, fontWeight = FontWeight.W600), maxLines = 1)
    }
}

@Composable
fun VoiceChip(label: String, active: Boolean, onClick: () -> Unit) {
    DsText(
        label,
        DsType.rowDesc.copy(color = if (active) DsColor.onPrimary else DsColor.textBody),
        Modifier
            .clip(CircleShape)
            .background(if (active) DsColor.primary else DsColor.bgPress)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        maxLines = 1,
    )
}

@Composable
fun VoiceTip(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        DsText(title, DsType.rowTitle, maxLines = 2)
        DsText(body, DsType.rowDesc)
    }
}

@Composable
fun VoiceNotice(text: String, kind: VoiceNoticeKind) {
    val color = when (kind) {
        VoiceNoticeKind.Info -> DsColor.info
        VoiceNoticeKind.Warning -> DsColor.warning
        VoiceNoticeKind.Error -> DsColor.error
        VoiceNoticeKind.Success -> DsColor.success
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 5.dp).size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        DsText(text, DsType.rowDesc.copy(color = DsColor.textBody), Modifier.weight(1f))
    }
}
