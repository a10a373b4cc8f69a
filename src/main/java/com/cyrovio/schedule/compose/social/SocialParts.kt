package com.cyrovio.schedule.compose.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

/** 语气 → 颜色。 */
@Composable
fun SocialTone.color(): Color = when (this) {
    SocialTone.Neutral -> DsColor.textBody
    SocialTone.Primary -> DsColor.primary
    SocialTone.Success -> DsColor.success
    SocialTone.Warning -> DsColor.warning
    SocialTone.Error -> DsColor.error
    SocialTone.Info -> DsColor.info
}

/**
 * 社交页外壳：返回 + 标题 / 副标题 + 右侧徽章（[pendingApprovals] / [trailingText]）与动作
 * （[action] / [trailingAction]），下面是可滚动的内容列。
 */
@Composable
fun SocialPage(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    pendingApprovals: String? = null,
    trailingText: String? = null,
    action: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = action,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SocialGhostButton("返回", onBack)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                DsText(title, DsType.pageTitle, maxLines = 1)
                if (!subtitle.isNullOrBlank()) DsText(subtitle, DsType.helper, maxLines = 2)
            }
            (pendingApprovals ?: trailingText)?.let {
                DsBadge(it, DsBadgeKind.Primary)
                Spacer(Modifier.width(6.dp))
            }
            trailingAction?.invoke()
        }
        Spacer(Modifier.height(14.dp))
        content()
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * 加载 / 出错 / 空 / 就绪四态：只有 Ready 时显示 [content]。空态可带一个动作
 * （[onAction] / [reviewComposerEntry]，文字 [actionLabel] / [reviewActionLabel]）。
 */
@Composable
fun SocialStateGate(
    state: SocialUiState,
    emptyTitle: String,
    emptyBody: String = "",
    emptySubtitle: String = emptyBody,
    onRetry: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
    actionLabel: String? = null,
    reviewComposerEntry: (() -> Unit)? = onAction,
    reviewActionLabel: String? = actionLabel,
    content: @Composable () -> Unit,
) {
    when (state) {
        SocialUiState.Loading -> Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center) {
            DsSpinner()
            Spacer(Modifier.width(8.dp))
            DsText("加载中…", DsType.helper, maxLines = 1)
        }
        SocialUiState.Error -> SocialEmptyState(title = "加载失败", body = "", actionLabel = onRetry?.let { "重试" }, onAction = onRetry)
        SocialUiState.Empty -> SocialEmptyState(title = emptyTitle, body = emptySubtitle, actionLabel = reviewActionLabel, onAction = reviewComposerEntry)
        SocialUiState.Ready -> content()
    }
}

/** 社交卡片。 */
@Composable
fun SocialCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    DsGroupCard(modifier) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), content = content)
    }
}

/** 分区间距。 */
@Composable
fun SocialSectionSpacer() {
    Spacer(Modifier.height(14.dp))
}

/** 小标签。 */
@Composable
fun SocialTag(label: String, tone: SocialTone = SocialTone.Neutral, modifier: Modifier = Modifier) {
    val color = tone.color()
    DsText(
        label,
        DsType.badge.copy(color = color, fontSize = 10.sp),
        modifier.clip(CircleShape).background(color.copy(alpha = 0.12f)).padding(horizontal = 7.dp, vertical = 2.dp),
        maxLines = 1,
    )
}

/** 「匿名」标记。 */
@Composable
fun SocialAnonBadge(modifier: Modifier = Modifier) {
    SocialTag("匿名", SocialTone.Neutral, modifier)
}

/** 描边文字按钮。 */
@Composable
fun SocialGhostButton(label: String, onClick: () -> Unit, tone: SocialTone = SocialTone.Primary) {
    val color = tone.color()
    val shape = RoundedCornerShape(DsRadius.pill)
    DsText(
        label,
        DsType.badge.copy(color = color, fontWeight = FontWeight.W600),
        Modifier.clip(shape).border(1.dp, color.copy(alpha = 0.4f), shape)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        maxLines = 1,
    )
}

/** 主动作按钮；[filled] 为实心。 */
@Composable
fun SocialActionButton(label: String, onClick: () -> Unit, tone: SocialTone = SocialTone.Primary, filled: Boolean = false) {
    if (!filled) return SocialGhostButton(label, onClick, tone)
    DsText(
        label,
        DsType.badge.copy(color = DsColor.onPrimary, fontWeight = FontWeight.W700),
        Modifier.clip(RoundedCornerShape(DsRadius.pill)).background(tone.color())
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
        maxLines = 1,
    )
}

/** 单选 chip 行；[values] 是 [items] 的另一叫法。 */
@Composable
fun SocialFilterChips(
    items: List<SocialChip> = emptyList(),
    selected: String,
    onSelected: (String) -> Unit,
    values: List<SocialChip> = items,
) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { chip ->
            val on = chip.key == selected
            DsText(
                chip.count?.let { "${chip.label} $it" } ?: chip.label,
                DsType.badge.copy(color = if (on) DsColor.onPrimary else DsColor.textBody),
                Modifier.clip(CircleShape).background(if (on) DsColor.primary else DsColor.glass)
                    .clickable(role = Role.Tab) { onSelected(chip.key) }.padding(horizontal = 12.dp, vertical = 6.dp),
                maxLines = 1,
            )
        }
    }
}

/** 提示条。 */
@Composable
fun SocialNotice(message: String, tone: SocialTone = SocialTone.Neutral) {
    DsText(
        message,
        DsType.badge.copy(color = if (tone == SocialTone.Neutral) DsColor.textHelper else tone.color()),
        Modifier.fillMaxWidth().clip(RoundedCornerShape(DsRadius.xs)).background(DsColor.glass).padding(10.dp),
    )
}

/** 空状态，可带一个动作；[subtitle] 与 [body] 同义。 */
@Composable
fun SocialEmptyState(
    title: String,
    body: String = "",
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    subtitle: String = body,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        DsText(title, DsType.rowTitle, maxLines = 2)
        if (subtitle.isNotBlank()) DsText(subtitle, DsType.helper)
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(10.dp))
            SocialActionButton(actionLabel, onAction, filled = true)
        }
    }
}

/** 指标条：每项一块。 */
@Composable
fun SocialMetricStrip(metrics: List<SocialMetric>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        metrics.forEach { m ->
            SocialCard(Modifier.weight(1f)) {
                DsText(m.label, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                Row(verticalAlignment = Alignment.Bottom) {
                    DsText(m.value, DsType.title.copy(color = m.tone.color()), maxLines = 1)
                    m.unit?.let { DsText(" $it", DsType.helper, maxLines = 1) }
                }
                m.caption?.takeIf { it.isNotBlank() }?.let { DsText(it, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1) }
            }
        }
    }
}

/** 5 星评分（按 [score] 四舍五入点亮）。 */
@Composable
fun SocialStars(score: Double, modifier: Modifier = Modifier, size: Dp = 12.dp) {
    val lit = Math.round(score).toInt().coerceIn(0, 5)
    DsText(
        "★".repeat(lit) + "☆".repeat(5 - lit),
        DsType.badge.copy(color = DsColor.warning, fontSize = (size.value).sp),
        modifier,
        maxLines = 1,
    )
}

/** 单维度评分条（满分 5）。 */
@Composable
fun SocialScoreBar(label: String, score: Double, valueText: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        DsText(label, DsType.badge.copy(color = DsColor.textHelper), Modifier.width(56.dp), maxLines = 1)
        Box(Modifier.weight(1f).height(6.dp).clip(CircleShape).background(DsColor.lineSoft)) {
            Box(Modifier.fillMaxWidth((score / 5.0).toFloat().coerceIn(0f, 1f)).fillMaxHeight().clip(CircleShape).background(DsColor.primary))
        }
        Spacer(Modifier.width(8.dp))
        DsText(valueText, DsType.badge, maxLines = 1)
    }
}

/** 座位条：已占 / 总座位。 */
@Composable
fun SocialSeatBar(taken: Int, capacity: Int) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(capacity.coerceIn(0, 30)) { i ->
            Box(Modifier.weight(1f).height(6.dp).clip(CircleShape).background(if (i < taken) DsColor.primary else DsColor.lineSoft))
        }
        Spacer(Modifier.width(6.dp))
        DsText("$taken/$capacity", DsType.badge, maxLines = 1)
    }
}

/** 头像：取名字首字；[masked] 时显示「匿」。 */
@Composable
fun SocialAvatar(label: String, masked: Boolean, size: Dp = 34.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(if (masked) DsColor.lineSoft else DsColor.primarySoft), contentAlignment = Alignment.Center) {
        DsText(if (masked) "匿" else label.take(1), DsType.rowTitle.copy(color = if (masked) DsColor.textHelper else DsColor.primary), maxLines = 1)
    }
}
