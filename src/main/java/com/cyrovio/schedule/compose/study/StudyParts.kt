package com.cyrovio.schedule.compose.study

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.study.StudyPriority

/** 语气 → 颜色。 */
@Composable
fun StudyTone.color(): Color = when (this) {
    StudyTone.Neutral -> DsColor.textBody
    StudyTone.Primary -> DsColor.primary
    StudyTone.Success -> DsColor.success
    StudyTone.Warning -> DsColor.warning
    StudyTone.Error -> DsColor.error
    StudyTone.Info -> DsColor.info
}

/** 优先级 → 语气。 */
fun StudyPriority.tone(): StudyTone = when (this) {
    StudyPriority.LOW -> StudyTone.Neutral
    StudyPriority.NORMAL -> StudyTone.Info
    StudyPriority.HIGH -> StudyTone.Warning
    StudyPriority.CRITICAL -> StudyTone.Error
}

/**
 * 学习页外壳：返回 + 标题 / 副标题 + 右侧徽章，下面是可滚动的内容列。
 * [badge]、[badgeText]、[todayBadge]、[trailing]、[headerAside] 是同一个右侧徽章位的不同叫法，取第一个非空的。
 */
@Composable
fun StudyPage(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    badge: String? = null,
    badgeText: String? = null,
    todayBadge: String? = null,
    trailing: String? = null,
    headerAside: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            DsText(
                "返回",
                DsType.badge.copy(color = DsColor.primary, fontWeight = FontWeight.W600),
                Modifier.clip(CircleShape).background(DsColor.primarySoft).clickable(role = Role.Button, onClick = onBack)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                maxLines = 1,
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                DsText(title, DsType.pageTitle, maxLines = 1)
                if (!subtitle.isNullOrBlank()) DsText(subtitle, DsType.helper, maxLines = 2)
            }
            (badge ?: badgeText ?: todayBadge ?: trailing ?: headerAside)?.let { DsBadge(it, DsBadgeKind.Primary) }
        }
        Spacer(Modifier.height(14.dp))
        content()
        Spacer(Modifier.height(24.dp))
    }
}

/** 加载 / 出错 / 空 / 就绪四态：只有 Ready 时显示 [content]。 */
@Composable
fun StudyStateGate(
    state: StudyUiState,
    emptyTitle: String,
    emptyMessage: String = "",
    emptyDetail: String = emptyMessage,
    emptyBody: String = emptyDetail,
    onRetry: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    when (state) {
        StudyUiState.Loading -> Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            DsSpinner()
            Spacer(Modifier.width(8.dp))
            DsText("加载中…", DsType.helper, maxLines = 1)
        }
        StudyUiState.Error -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            DsText("加载失败", DsType.rowTitle, maxLines = 1)
            if (onRetry != null) {
                Spacer(Modifier.height(10.dp))
                StudyActionButton("重试", onRetry)
            }
        }
        StudyUiState.Empty -> StudyEmptyState(title = emptyTitle, body = emptyBody)
        StudyUiState.Ready -> content()
    }
}

/** 学习卡片。 */
@Composable
fun StudySectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    DsGroupCard(modifier) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), content = content)
    }
}

/** 分区之间的间距。 */
@Composable
fun StudySectionSpacer() {
    Spacer(Modifier.height(18.dp))
}

/** 分区标题 + 说明。 */
@Composable
fun StudySectionHeader(title: String, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        DsText(title, DsType.title, maxLines = 1)
        if (!subtitle.isNullOrBlank()) DsText(subtitle, DsType.helper, maxLines = 2)
    }
}

/** 卡片内小标题；[subtitle]、[detail]、[trailing] 是右侧说明的不同叫法。 */
@Composable
fun StudySubhead(title: String, subtitle: String? = null, detail: String? = null, trailing: String? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        DsText(title, DsType.rowTitle, Modifier.weight(1f), maxLines = 1)
        (subtitle ?: detail ?: trailing)?.let { DsText(it, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1) }
    }
}

/** 说明小字。 */
@Composable
fun StudyCaption(text: String, tone: Color = DsColor.textHelper) {
    DsText(text, DsType.helper.copy(color = tone))
}

/** 细分隔线。 */
@Composable
fun StudyThinDivider() {
    DsDivider(Modifier.padding(vertical = 6.dp), inset = 0.dp)
}

/** 文字按钮；[text] 是 [label] 的另一叫法，[primary] 为实心强调，[destructive] 为红字。 */
@Composable
fun StudyActionButton(
    label: String = "",
    onClick: () -> Unit,
    enabled: Boolean = true,
    destructive: Boolean = false,
    primary: Boolean = false,
    text: String = label,
) {
    val shape = RoundedCornerShape(DsRadius.pill)
    val bg = if (primary) DsColor.primary else DsColor.glass
    val fg = when {
        primary -> DsColor.onPrimary
        destructive -> DsColor.errorText
        else -> DsColor.textBody
    }
    Box(
        Modifier
            .height(36.dp)
            .clip(shape)
            .background(if (enabled) bg else bg.copy(alpha = 0.4f))
            .border(1.dp, DsColor.glassBorder, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        DsText(text, DsType.badge.copy(color = if (enabled) fg else fg.copy(alpha = 0.5f), fontWeight = FontWeight.W600), maxLines = 1)
    }
}

/** 一行可选 chip；[selectedId] 与 [selectedKey]、[onSelected] 与 [onSelect] 同义。 */
@Composable
fun StudyChipRow(
    chips: List<StudyChip>,
    selectedKey: String? = null,
    onSelect: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    selectedId: String? = selectedKey,
    onSelected: (String) -> Unit = onSelect,
) {
    FlowRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        chips.forEach { chip ->
            val selected = chip.key == selectedId
            val label = chip.count?.let { "${chip.label} $it" } ?: chip.label
            DsText(
                label,
                DsType.badge.copy(color = if (selected) DsColor.onPrimary else DsColor.textBody),
                Modifier.clip(CircleShape).background(if (selected) DsColor.primary else DsColor.glass)
                    .clickable(role = Role.Tab) { onSelected(chip.key) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                maxLines = 1,
            )
        }
    }
}

/** 指标组：标题（[title] / [label]）+ 说明 + 指标块 + 脚注（[caption] / [note] / [footnote]）。 */
@Composable
fun StudyStatHeader(
    title: String? = null,
    metrics: List<StudyMetric> = emptyList(),
    subtitle: String? = null,
    caption: String? = null,
    badgeText: String? = null,
    note: String? = null,
    footnote: String? = null,
    label: String? = null,
    stats: List<StudyMetric> = metrics,
) {
    StudySectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(title ?: label ?: "", DsType.title, Modifier.weight(1f), maxLines = 2)
            badgeText?.let { DsBadge(it, DsBadgeKind.Primary) }
        }
        if (!subtitle.isNullOrBlank()) DsText(subtitle, DsType.helper, maxLines = 3)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            stats.forEach { m ->
                Column(Modifier.weight(1f)) {
                    DsText(m.label, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                    Row(verticalAlignment = Alignment.Bottom) {
                        DsText(m.value, DsType.title.copy(color = m.tone.color()), maxLines = 1)
                        m.unit?.let { DsText(" $it", DsType.helper, maxLines = 1) }
                    }
                    m.caption?.let { DsText(it, DsType.badge.copy(color = DsColor.textHelper), maxLines = 2) }
                }
            }
        }
        listOfNotNull(caption, note, footnote).filter { it.isNotBlank() }.forEach {
            Spacer(Modifier.height(6.dp))
            DsText(it, DsType.badge.copy(color = DsColor.textHelper))
        }
    }
}

/** 一行键值。 */
@Composable
fun StudyKeyValueRow(key: String, value: String, valueColor: Color = DsColor.textTitle) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        DsText(key, DsType.body, Modifier.weight(1f), maxLines = 1)
        DsText(value, DsType.badge.copy(color = valueColor, fontWeight = FontWeight.W600), maxLines = 2)
    }
}

/** 空状态；[message] 与 [body] 同义。 */
@Composable
fun StudyEmptyState(title: String, message: String = "", body: String = message) {
    Column(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        DsText(title, DsType.rowTitle, maxLines = 2)
        if (body.isNotBlank()) DsText(body, DsType.helper)
    }
}

/** 标签行；给了 [onRemove] 时每个标签带 ×。 */
@Composable
fun StudyTagRow(tags: List<String>, onRemove: ((String) -> Unit)? = null) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        tags.forEach { tag ->
            DsText(
                if (onRemove != null) "#$tag ×" else "#$tag",
                DsType.badge.copy(color = DsColor.primary),
                Modifier.clip(CircleShape).background(DsColor.primarySoft)
                    .then(if (onRemove != null) Modifier.clickable { onRemove(tag) } else Modifier)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                maxLines = 1,
            )
        }
    }
}

/** 搜索框；[query] / [onQueryChange] 是 [value] / [onValueChange] 的另一叫法。 */
@Composable
fun StudySearchField(
    value: String = "",
    onValueChange: (String) -> Unit = {},
    placeholder: String = "搜索",
    query: String = value,
    onQueryChange: (String) -> Unit = onValueChange,
) {
    StudyInlineField(value = query, onValueChange = onQueryChange, placeholder = placeholder, modifier = Modifier.fillMaxWidth())
}

/** 多行输入。 */
@Composable
fun StudyTextArea(value: String, onValueChange: (String) -> Unit, placeholder: String, minHeight: Dp = 72.dp) {
    val shape = RoundedCornerShape(DsRadius.sm)
    Box(
        Modifier.fillMaxWidth().heightIn(min = minHeight).clip(shape).background(DsColor.inputBg)
            .border(1.dp, DsColor.border, shape).padding(12.dp),
    ) {
        if (value.isEmpty()) DsText(placeholder, DsType.input.copy(color = DsColor.textPlaceholder))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = DsType.input,
            cursorBrush = SolidColor(DsColor.primary),
        )
    }
}

/** 进度条；[fraction] 与 [progress]、[tint] 与 [color] 同义。 */
@Composable
fun StudyProgressBar(
    progress: Float = 0f,
    color: Color = Color.Unspecified,
    height: Dp = 6.dp,
    tint: Color = color,
    fraction: Float = progress,
) {
    val fill = if (tint == Color.Unspecified) DsColor.primary else tint
    Box(Modifier.fillMaxWidth().height(height).clip(CircleShape).background(DsColor.lineSoft)) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().clip(CircleShape).background(fill))
    }
}

/** 带标签与数值的进度行。 */
@Composable
fun StudyProgressRow(label: String, trackingFraction: Float, track: Color, valueText: String, height: Dp = 8.dp) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(label, DsType.helper, Modifier.weight(1f), maxLines = 1)
            DsText(valueText, DsType.badge.copy(color = track, fontWeight = FontWeight.W700), maxLines = 1)
        }
        Spacer(Modifier.height(4.dp))
        StudyProgressBar(progress = trackingFraction, color = track, height = height)
    }
}

/** 提示行：左侧色条表示级别。 */
@Composable
fun StudyAlertRow(level: StudyAlertLevel, title: String, message: String) {
    val color = when (level) {
        StudyAlertLevel.Error -> DsColor.error
        StudyAlertLevel.Warning -> DsColor.warning
        StudyAlertLevel.Success -> DsColor.success
        StudyAlertLevel.Info -> DsColor.info
    }
    DsGroupCard {
        Row(Modifier.fillMaxWidth().padding(14.dp)) {
            Box(Modifier.width(4.dp).height(36.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                DsText(title, DsType.rowTitle, maxLines = 2)
                if (message.isNotBlank()) DsText(message, DsType.helper)
            }
        }
    }
}

/** 列表行：标题 + 徽章 + 说明（[subtitle] / [meta]），点整行打开。 */
@Composable
fun StudyListRow(title: String, onClick: () -> Unit, badge: String? = null, subtitle: String? = null, meta: String? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            DsText(title, DsType.rowTitle, maxLines = 1)
            (subtitle ?: meta)?.let { DsText(it, DsType.helper, maxLines = 1) }
        }
        badge?.let { DsBadge(it, DsBadgeKind.Neutral) }
        Spacer(Modifier.width(6.dp))
        DsText("›", DsType.helper, maxLines = 1)
    }
}

/** 圆角方块里的一个字。 */
@Composable
fun StudyIconTile(text: String, accent: Color) {
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(DsRadius.sm)).background(accent.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        DsText(text, DsType.rowTitle.copy(color = accent), maxLines = 1)
    }
}

/** 勾选行。 */
@Composable
fun StudyCheckItemRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, detail: String? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Checkbox) { onCheckedChange(!checked) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsText(if (checked) "☑" else "☐", DsType.rowTitle.copy(color = if (checked) DsColor.success else DsColor.textHelper), maxLines = 1)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            DsText(title, DsType.body, maxLines = 2)
            if (!detail.isNullOrBlank()) DsText(detail, DsType.helper, maxLines = 2)
        }
    }
}
