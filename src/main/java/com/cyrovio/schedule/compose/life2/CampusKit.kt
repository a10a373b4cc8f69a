package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.AhutTextField
import com.cyrovio.schedule.compose.nav.AhutOverlayTopBar
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsEmptyState
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit2.DsSearchField2
import java.util.Locale

// The shared pieces the campus module screens (life2) draw with. Screens name some parameters
// differently (title/eyebrow, message/subtitle/description...); each piece takes every name its
// callers use.

/** 金额（分）→ "12.50"。 */
fun yuanText(cents: Long): String = String.format(Locale.ROOT, "%.2f", cents / 100.0)

/** 金额（分）→ "¥12.50"。 */
fun yuanLabel(cents: Long): String = "¥" + yuanText(cents)

/** 分钟 → "1 小时 20 分钟" / "45 分钟"。 */
fun campusDurationText(minutes: Int): String =
    if (minutes >= 60) "${minutes / 60} 小时" + (if (minutes % 60 > 0) " ${minutes % 60} 分钟" else "") else "$minutes 分钟"

/** 列表末尾留白。 */
fun campusBottomSpace() = 24.dp

/** 空态的图标。 */
enum class CampusAccentIcon(val glyph: String) { Wallet("💳"), Box("📦"), Book("📚"), Bell("🔔"), Search("🔍") }

@Composable
fun CampusScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    badge: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxSize().background(DsColor.bgPage)) {
        AhutOverlayTopBar(title = title, onBack = onBack) {
            (trailing ?: actions ?: badge)?.invoke()
        }
        if (!subtitle.isNullOrBlank()) {
            DsText(subtitle, DsType.helper, modifier = Modifier.padding(start = 24.dp, end = 20.dp, bottom = 6.dp), maxLines = 1)
        }
        content()
    }
}

@Composable
fun CampusCard(
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(shape)
            .background(DsColor.glassStrong)
            .border(1.dp, DsColor.glassBorder, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        content = content,
    )
}

@Composable
fun CampusSectionHeader(
    title: String,
    trailing: String? = null,
    modifier: Modifier = Modifier,
    leading: String? = null,
    subtitle: String? = null,
    value: String? = null,
    count: String? = null,
    trailingText: String? = null,
    badgeText: String? = null,
    badge: String? = null,
    trailingBadge: String? = null,
    badgeKind: DsBadgeKind? = null,
    trailingKind: DsBadgeKind? = null,
    actionLabel: String? = null,
    actionTone: DsBadgeKind? = null,
    end: (@Composable () -> Unit)? = null,
) {
    val note = listOfNotNull(leading, subtitle, value, count).joinToString(" · ").ifEmpty { null }
    val pill = badgeText ?: badge ?: trailingBadge ?: actionLabel
    Row(
        modifier.fillMaxWidth().padding(start = 24.dp, end = 20.dp, top = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsText(title, DsType.sectionHeader, maxLines = 1)
        if (note != null) DsText("  $note", DsType.helper, maxLines = 1)
        Spacer(Modifier.weight(1f))
        (trailing ?: trailingText)?.let { DsText(it, DsType.helper, maxLines = 1) }
        if (pill != null) {
            Spacer(Modifier.width(6.dp))
            DsBadge(pill, badgeKind ?: trailingKind ?: actionTone ?: DsBadgeKind.Primary)
        }
        end?.invoke()
    }
}

@Composable
fun CampusActionButton(
    text: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    emphasized: Boolean = false,
    tone: CampusButtonTone = CampusButtonTone.Primary,
    compact: Boolean = false,
    filled: Boolean = false,
    prominent: Boolean = false,
    selected: Boolean = false,
    active: Boolean = false,
    label: String? = null,
) {
    val strong = emphasized || filled || prominent || selected || active
    val color = when (tone) {
        CampusButtonTone.Primary -> DsColor.primary
        CampusButtonTone.Success -> DsColor.success
        CampusButtonTone.Error -> DsColor.error
        CampusButtonTone.Warning -> Color(0xFFE6A23C)
        CampusButtonTone.Neutral -> DsColor.textBody
    }
    val shape = RoundedCornerShape(if (compact) 10.dp else 12.dp)
    Box(
        modifier
            .clip(shape)
            .background(if (strong) color else color.copy(alpha = 0.12f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 5.dp else 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        val fg = if (strong) Color.White else color
        DsText(label ?: text, DsType.buttonSmall.copy(color = if (enabled) fg else fg.copy(alpha = 0.4f)), maxLines = 1)
    }
}

@Composable
fun CampusEmptyState(
    title: String,
    message: String? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    description: String? = null,
    icon: CampusAccentIcon? = null,
    body: String? = null,
) {
    DsEmptyState(title = title, modifier = modifier, message = message ?: subtitle ?: description ?: body, icon = icon?.glyph)
}

/** 小说明：列表为空时的一行提示。 */
@Composable
fun EmptyStateNote(text: String = "暂无内容") {
    DsText(text, DsType.helper, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp))
}

@Composable
fun CampusFilterChips(
    items: List<String> = emptyList(),
    selectedIndex: Int = -1,
    onSelected: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
    tabs: List<String>? = null,
    labels: List<String>? = null,
    options: List<String>? = null,
    selected: Int? = null,
    onSelect: ((Int) -> Unit)? = null,
) {
    val all = tabs ?: labels ?: options ?: items
    val current = selected ?: selectedIndex
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        all.forEachIndexed { i, text ->
            val on = i == current
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (on) DsColor.primary else DsColor.bgPress)
                    .clickable { (onSelected ?: onSelect)?.invoke(i) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                DsText(text, DsType.badge.copy(color = if (on) Color.White else DsColor.textBody), maxLines = 1)
            }
        }
    }
}

@Composable
fun CampusKeyValueRow(key: String, value: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        DsText(key, DsType.helper, modifier = Modifier.width(84.dp), maxLines = 1)
        DsText(value, DsType.body, modifier = Modifier.weight(1f))
    }
}

@Composable
fun CampusTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    label: String? = null,
) {
    AhutTextField(value = value, onValueChange = onValueChange, placeholder = placeholder.ifEmpty { label.orEmpty() }, modifier = modifier, label = label)
}

@Composable
fun CampusSearchField(
    value: String? = null,
    onValueChange: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    placeholder: String = "搜索",
    query: String? = null,
    onQueryChange: ((String) -> Unit)? = null,
) {
    DsSearchField2(value = value ?: query.orEmpty(), onValueChange = onValueChange ?: onQueryChange ?: {}, modifier = modifier, placeholder = placeholder)
}

/**
 * 加载中 / 失败 / 空 三态，都不是时画 [content]。
 */
@Composable
fun CampusStateHost(
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: (() -> Unit)? = null,
    isEmpty: Boolean = false,
    loadingText: String? = null,
    errorTitle: String? = null,
    emptyTitle: String = "暂无数据",
    emptyMessage: String? = null,
    isUnavailable: Boolean = false,
    loadingTitle: String? = null,
    failureTitle: String? = null,
    emptyDescription: String? = null,
    emptyDetail: String? = null,
    emptyBody: String? = null,
    emptyHint: String? = null,
    content: @Composable () -> Unit,
) {
    when {
        isLoading -> Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            DsSpinner()
            Spacer(Modifier.width(10.dp))
            DsText(loadingText ?: loadingTitle ?: "正在加载…", DsType.helper)
        }
        errorMessage != null -> Column(Modifier.fillMaxWidth().padding(8.dp)) {
            DsText(errorTitle ?: failureTitle ?: "加载失败", DsType.itemTitle)
            DsText(errorMessage, DsType.helper)
            if (onRetry != null) {
                Spacer(Modifier.height(8.dp))
                CampusActionButton("重试", onRetry, compact = true)
            }
        }
        isEmpty || isUnavailable -> DsEmptyState(emptyTitle, message = emptyMessage ?: emptyDescription ?: emptyDetail ?: emptyBody ?: emptyHint)
        else -> content()
    }
}

/** 页首统计：小标题、大数字（带单位）、说明和一排指标。 */
@Composable
fun CampusStatHead(
    title: String? = null,
    value: String? = null,
    unit: String? = null,
    caption: String? = null,
    metrics: List<CampusMetric> = emptyList(),
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    mainValue: String? = null,
    mainUnit: String? = null,
    primaryValue: String? = null,
    subtitle: String? = null,
    note: String? = null,
    emphasized: Boolean = false,
    facts: List<CampusMetric>? = null,
    educationLabel: String? = null,
    educationValue: String? = null,
    educationUnit: String? = null,
    examLabel: String? = null,
) {
    val big = value ?: mainValue ?: primaryValue ?: educationValue
    val label = if (big != null) eyebrow ?: title ?: educationLabel else eyebrow ?: educationLabel
    val shown = big ?: title.orEmpty()
    Column(modifier.fillMaxWidth()) {
        if (label != null) DsText(label, DsType.helper, maxLines = 1)
        Row(verticalAlignment = Alignment.Bottom) {
            DsText(shown, DsType.pageTitle.copy(fontSize = if (emphasized) 30.sp else 24.sp, color = DsColor.textTitle), maxLines = 1)
            (unit ?: mainUnit ?: educationUnit)?.let { DsText(" $it", DsType.helper, maxLines = 1) }
        }
        (caption ?: subtitle ?: note ?: examLabel)?.let { DsText(it, DsType.helper, maxLines = 2) }
        val all = facts ?: metrics
        if (all.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                all.forEach { m ->
                    Column(Modifier.weight(1f)) {
                        DsText(m.value, DsType.itemTitle, maxLines = 1)
                        DsText(m.label, DsType.captionSmall, maxLines = 1)
                        m.caption?.let { DsText(it, DsType.captionSmall, maxLines = 1) }
                    }
                }
            }
        }
    }
}

@Composable
fun CampusTagRow(tags: List<String>, modifier: Modifier = Modifier) {
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        tags.forEach { DsBadge(it, DsBadgeKind.Neutral) }
    }
}

/** 一条数据：标题 + 右侧数值，下方说明与时间。 */
@Composable
fun CampusData(title: String, trailing: String, supporting: String? = null, note: String? = null) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        CampusCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsText(title, DsType.itemTitle, modifier = Modifier.weight(1f), maxLines = 1)
                DsText(trailing, DsType.body, maxLines = 1)
            }
            supporting?.let { DsText(it, DsType.helper, maxLines = 2) }
            note?.let { DsText(it, DsType.captionSmall, maxLines = 1) }
        }
    }
}

@Composable
fun CampusProgressBar(progress: Float, modifier: Modifier = Modifier, color: Color = DsColor.primary) {
    Box(modifier.height(6.dp).clip(RoundedCornerShape(3.dp)).background(DsColor.bgPress)) {
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(color))
    }
}

@Composable
fun CampusIconChip(icon: ImageVector, tint: Color, modifier: Modifier = Modifier) {
    Box(modifier.size(40.dp).clip(CircleShape).background(tint.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
    }
}

/** 列表行：卡片里一个标题、若干说明行，右侧可放一个按钮。 */
@Composable
internal fun CampusRow(
    title: String,
    lines: List<String>,
    badge: String? = null,
    badgeKind: DsBadgeKind = DsBadgeKind.Neutral,
    onClick: (() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        CampusCard(onClick = onClick) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DsText(title, DsType.itemTitle, modifier = Modifier.weight(1f, fill = false), maxLines = 1)
                        if (badge != null) { Spacer(Modifier.width(6.dp)); DsBadge(badge, badgeKind) }
                    }
                    lines.filter { it.isNotBlank() }.forEach { DsText(it, DsType.helper, maxLines = 2) }
                }
                if (action != null) { Spacer(Modifier.width(8.dp)); action() }
            }
        }
    }
}

/** 时间 → "2026-03-01 12:30"。 */
fun java.time.LocalDateTime.campusDateTime(): String =
    format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
