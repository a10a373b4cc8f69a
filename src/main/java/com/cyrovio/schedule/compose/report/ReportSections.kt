package com.cyrovio.schedule.compose.report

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

/** 报告页各分区之间的间距。 */
val reportSectionGap: Dp = 18.dp

/**
 * 报告页外壳：返回 + 标题 / 副标题 + 右上角徽章与动作，下面是可滚动的内容列。
 * [badge]、[weekLabel]、[trailing] 是同一个右侧徽章位的不同叫法，取第一个非空的。
 */
@Composable
fun ReportPage(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    badge: String? = null,
    weekLabel: String? = null,
    trailing: String? = null,
    action: @Composable RowScope.() -> Unit = `ComposableSingletons$ReportPartsKt`.`lambda$1743762850`,
    topAction: @Composable RowScope.() -> Unit = `ComposableSingletons$ReportPartsKt`.`lambda$1607514853`,
    actions: @Composable RowScope.() -> Unit = if (action !== `ComposableSingletons$ReportPartsKt`.`lambda$1743762850`) action else topAction,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ReportTopAction("返回", onBack)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                DsText(title, DsType.pageTitle, maxLines = 1)
                if (!subtitle.isNullOrBlank()) DsText(subtitle, DsType.helper, maxLines = 1)
            }
            (badge ?: weekLabel ?: trailing)?.let {
                DsBadge(it, DsBadgeKind.Primary)
                Spacer(Modifier.width(6.dp))
            }
            actions()
        }
        Spacer(Modifier.height(14.dp))
        content()
        Spacer(Modifier.height(24.dp))
    }
}

/** 右上角的文字按钮（分享 / 导出）。 */
@Composable
fun ReportTopAction(label: String, onClick: () -> Unit) {
    DsText(
        label,
        DsType.badge.copy(color = DsColor.primary, fontWeight = FontWeight.W600),
        Modifier
            .clip(CircleShape)
            .background(DsColor.primarySoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        maxLines = 1,
    )
}

/** 报告卡片。 */
@Composable
fun ReportSectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    DsGroupCard(modifier) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), content = content)
    }
}

/** 分区标题：标题 + 说明，右侧可带徽章（[trailing] / [badge] / [tag] 同义）。 */
@Composable
fun ReportSectionHeader(
    title: String,
    subtitle: String? = null,
    trailing: String? = null,
    badge: String? = null,
    caption: String? = subtitle,
    tag: String? = trailing ?: badge,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            DsText(title, DsType.title, maxLines = 1)
            if (!caption.isNullOrBlank()) DsText(caption, DsType.helper, maxLines = 2)
        }
        if (tag != null) DsBadge(tag, DsBadgeKind.Primary)
    }
}

/** 卡片内的小标题。 */
@Composable
fun ReportSubhead(title: String, trailing: String? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        DsText(title, DsType.rowTitle, Modifier.weight(1f), maxLines = 1)
        if (trailing != null) DsText(trailing, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
    }
}

/** 一行键值。 */
@Composable
fun ReportKeyValueRow(label: String, value: String, valueColor: Color = DsColor.textBody) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        DsText(label, DsType.body, Modifier.weight(1f), maxLines = 1)
        DsText(value, DsType.badge.copy(color = valueColor, fontWeight = FontWeight.W600), maxLines = 2)
    }
}

/** 三个（或更多）指标块并排。 */
@Composable
fun ReportMetricRow(items: List<ReportMetricTileData> = emptyList(), metrics: List<ReportMetricTileData> = items) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        metrics.forEach { tile ->
            DsGroupCard(Modifier.weight(1f)) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    DsText(tile.label, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                    Row(verticalAlignment = Alignment.Bottom) {
                        val accent = if (tile.accent == Color.Unspecified) DsColor.textTitle else tile.accent
                        DsText(tile.value, DsType.title.copy(color = accent), maxLines = 1)
                        if (tile.unit.isNotBlank()) DsText(" " + tile.unit, DsType.helper, maxLines = 1)
                    }
                    if (tile.caption.isNotBlank()) DsText(tile.caption, DsType.badge.copy(color = DsColor.textHelper), maxLines = 2)
                }
            }
        }
    }
}

/** 图例：色块 + 名称 + 数值，每项一行。 */
@Composable
fun ReportLegendRow(items: List<ReportLegendItem>) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(item.color))
                Spacer(Modifier.width(8.dp))
                DsText(item.label, DsType.helper, Modifier.weight(1f), maxLines = 1)
                DsText(item.value, DsType.badge.copy(color = DsColor.textBody), maxLines = 1)
            }
        }
    }
}

/** 细进度条。 */
@Composable
fun ReportProgressBar(fraction: Float, color: Color) {
    Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(DsColor.lineSoft)) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().clip(CircleShape).background(color))
    }
}

/** 说明卡。 */
@Composable
fun ReportNoteCard(title: String, body: String) {
    ReportSectionCard {
        DsText(title, DsType.rowTitle, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        DsText(body, DsType.helper)
    }
}

/** 提示卡：左侧色条表示级别，标题 + 正文 + 可选的建议与标签。 */
@Composable
fun ReportAlertCard(
    level: ReportAlertLevel,
    title: String,
    desc: String = "",
    detail: String = desc,
    message: String = detail,
    action: String? = null,
    suggestion: String? = action,
    badge: String? = null,
    tag: String? = badge,
) {
    val color = when (level) {
        ReportAlertLevel.INFO -> DsColor.info
        ReportAlertLevel.SUCCESS -> DsColor.success
        ReportAlertLevel.WARNING -> DsColor.warning
        ReportAlertLevel.CRITICAL -> DsColor.error
    }
    DsGroupCard {
        Row(Modifier.fillMaxWidth().padding(14.dp)) {
            Box(Modifier.width(4.dp).height(36.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(title, DsType.rowTitle, Modifier.weight(1f), maxLines = 2)
                    if (tag != null) DsText(tag, DsType.badge.copy(color = color), maxLines = 1)
                }
                if (message.isNotBlank()) DsText(message, DsType.helper)
                if (!suggestion.isNullOrBlank()) DsText(suggestion, DsType.badge.copy(color = DsColor.textBody))
            }
        }
    }
}

/** 空状态：[kind] 只决定语气，标题与正文照传入的显示。 */
@Composable
fun ReportEmptyState(kind: ReportEmptyKind, title: String, body: String) {
    ReportEmptyState(title = title, body = body)
}

@Composable
fun ReportEmptyState(
    title: String = "",
    subtitle: String = "",
    body: String = subtitle,
    message: String = body,
    hint: String? = null,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (title.isNotBlank()) DsText(title, DsType.rowTitle, maxLines = 2)
        if (message.isNotBlank()) DsText(message, DsType.helper)
        if (!hint.isNullOrBlank()) DsText(hint, DsType.badge.copy(color = DsColor.textPlaceholder))
    }
}

/** 还没有课程时的引导。 */
@Composable
fun OnboardingEmptyState() = ReportEmptyState(
    ReportEmptyKind.Courses,
    "还没有可以统计的课程",
    "先在「设置 → 学期设置」里填写开学日期与总周数，再导入或添加课程，报告就会自动生成。",
)

@Composable
fun ReportLoadingState(message: String) {
    ReportSectionCard { DsText(message, DsType.helper) }
}

/** 出错状态：标题 + 说明 + 重试。 */
@Composable
fun ReportErrorState(
    title: String,
    desc: String = "",
    subtitle: String = desc,
    body: String = subtitle,
    message: String = body,
    onRetry: () -> Unit = {},
    onAction: () -> Unit = onRetry,
) {
    DsText(title, DsType.rowTitle.copy(color = DsColor.error), maxLines = 2)
    if (message.isNotBlank()) DsText(message, DsType.helper)
    Spacer(Modifier.height(8.dp))
    ReportTopAction("重试", onAction)
}

/** 动作清单：标题 + 说明 + 标签，可点。 */
@Composable
fun ReportActionList(
    items: List<ReportActionItem> = emptyList(),
    actions: List<ReportActionItem> = items,
    onActionClick: ((ReportActionItem) -> Unit)? = null,
    onClick: ((ReportActionItem) -> Unit)? = onActionClick,
) {
    ReportSectionCard {
        actions.forEachIndexed { index, item ->
            if (index > 0) DsDivider(inset = 0.dp)
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (onClick != null) Modifier.clickable { onClick(item) } else Modifier)
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    DsText(item.title, DsType.rowTitle, maxLines = 2)
                    if (item.detail.isNotBlank()) DsText(item.detail, DsType.helper, maxLines = 3)
                }
                if (item.tag.isNotBlank()) DsBadge(item.tag, DsBadgeKind.Neutral)
            }
        }
    }
}

/** 简单表格：表头一行，数据逐行，列等宽。 */
@Composable
fun ReportTable(headers: List<String>, rows: List<List<String>>) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            headers.forEach { DsText(it, DsType.badge.copy(color = DsColor.textHelper), Modifier.weight(1f), maxLines = 1) }
        }
        rows.forEach { row ->
            DsDivider(inset = 0.dp)
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                row.forEach { DsText(it, DsType.badge.copy(color = DsColor.textBody), Modifier.weight(1f), maxLines = 2) }
            }
        }
    }
}

/** 没有课程时代替进度环的占位。 */
@Composable
fun ReportRingSkeleton() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(88.dp).clip(CircleShape).background(DsColor.lineSoft))
        Spacer(Modifier.width(16.dp))
        DsText("还没有课程，学期进度暂不统计", DsType.helper)
    }
}

/** 没有待办时代替动作清单的占位。 */
@Composable
fun ReportActionListSkeleton() {
    DsText("本周没有需要处理的事", DsType.helper)
}
