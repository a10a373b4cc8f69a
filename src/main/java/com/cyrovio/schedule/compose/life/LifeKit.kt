package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.life2.CampusActionButton
import com.cyrovio.schedule.compose.life2.CampusButtonTone
import com.cyrovio.schedule.compose.life2.CampusCard
import com.cyrovio.schedule.compose.life2.CampusEmptyState
import com.cyrovio.schedule.compose.life2.CampusFilterChips
import com.cyrovio.schedule.compose.life2.CampusKeyValueRow
import com.cyrovio.schedule.compose.life2.CampusMetric
import com.cyrovio.schedule.compose.life2.CampusProgressBar
import com.cyrovio.schedule.compose.life2.CampusScaffold
import com.cyrovio.schedule.compose.life2.CampusSectionHeader
import com.cyrovio.schedule.compose.life2.CampusStatHead
import com.cyrovio.schedule.compose.life2.CampusStateHost
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import java.util.Locale

// The shared pieces of the life screens (compose/life), drawn with the campus modules' pieces
// (life2): the two sets are the same kit under two prefixes. Each takes every parameter name its
// callers use.

/** 数值按 [decimals] 位小数显示，末尾的 0 去掉："12.0" → "12"。 */
fun formatLifeNumber(value: Double, decimals: Int): String =
    String.format(Locale.ROOT, "%.${decimals}f", value).let { if (it.contains('.')) it.trimEnd('0').trimEnd('.') else it }

/** 比例 → "87.5%"。 */
fun formatLifePercent(rate: Float): String = formatLifeNumber(rate * 100.0, 1) + "%"

/** 一条标注：标签与值。 */
data class LifeMeta(val label: String, val value: String)

@Composable
fun LifeScreenScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actions: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = CampusScaffold(title, onBack, modifier, subtitle, trailing ?: actions, content = content)

@Composable
fun LifeCard(onClick: (() -> Unit)? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    CampusCard(onClick, modifier, content)

@Composable
fun LifeEmptyState(title: String, message: String? = null, description: String? = null) =
    CampusEmptyState(title, message ?: description)

@Composable
fun LifeLoadingState(message: String? = null, text: String? = null) =
    CampusStateHost(isLoading = true, errorMessage = null, loadingText = message ?: text) {}

@Composable
fun LifeErrorState(title: String, message: String, onRetry: (() -> Unit)? = null, onAction: (() -> Unit)? = null) =
    CampusStateHost(isLoading = false, errorMessage = message, onRetry = onRetry ?: onAction, errorTitle = title) {}

@Composable
fun LifeSectionHeader(
    title: String,
    count: String? = null,
    value: String? = null,
    trailing: String? = null,
    hint: String? = null,
    description: String? = null,
    meta: String? = null,
    hintTrailing: String? = null,
) = CampusSectionHeader(title, trailing = trailing ?: hintTrailing ?: value, subtitle = listOfNotNull(count, hint, description, meta).joinToString(" · ").ifEmpty { null })

@Composable
fun LifeActionButton(
    label: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    filled: Boolean = false,
    tone: LifeButtonTone = LifeButtonTone.Primary,
    text: String? = null,
) = CampusActionButton(
    text ?: label, onClick, modifier, enabled, emphasized = primary || filled,
    tone = when (tone) {
        LifeButtonTone.Primary, LifeButtonTone.Inverse -> CampusButtonTone.Primary
        LifeButtonTone.Success -> CampusButtonTone.Success
        LifeButtonTone.Error -> CampusButtonTone.Error
        LifeButtonTone.Neutral -> CampusButtonTone.Neutral
    },
)

@Composable
fun LifeKeyValueRow(key: String, value: String) = CampusKeyValueRow(key, value)

@Composable
fun LifeFilterChips(items: List<String>? = null, selected: Int = -1, onSelect: (Int) -> Unit = {}, options: List<String>? = null, selectedIndex: Int? = null) =
    CampusFilterChips(items ?: options.orEmpty(), selectedIndex ?: selected, onSelect)

@Composable
fun LifeProgressBar(fraction: Float? = null, color: Color? = null, progress: Float? = null, tint: Color? = null) =
    CampusProgressBar(fraction ?: progress ?: 0f, Modifier.fillMaxWidth(), color ?: tint ?: DsColor.primary)

@Composable
fun LifeStatHead(
    eyebrow: String? = null,
    value: String? = null,
    unit: String? = null,
    meta: String? = null,
    isLive: Boolean = false,
    stats: List<LifeMetric>? = null,
    footer: (@Composable () -> Unit)? = null,
    label: String? = null,
    note: String? = null,
    metrics: List<LifeMetric>? = null,
    title: String? = null,
    primaryValue: String? = null,
    primaryUnit: String? = null,
    primaryLabel: String? = null,
) {
    Column(Modifier.fillMaxWidth()) {
        CampusStatHead(
            title = eyebrow ?: label ?: title, value = value ?: primaryValue ?: "—", unit = unit ?: primaryUnit,
            caption = meta ?: note ?: primaryLabel,
            metrics = (stats ?: metrics).orEmpty().map { CampusMetric(it.label, it.value, it.caption) },
            emphasized = isLive,
        )
        if (footer != null) { Spacer(Modifier.height(10.dp)); footer() }
    }
}

/** 一行：标题、说明、若干标注，右侧放 [status]。 */
@Composable
fun LifeListRow(title: String, body: String = "", meta: List<LifeMeta> = emptyList(), status: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            DsText(title, DsType.itemTitle, maxLines = 1)
            if (body.isNotEmpty()) DsText(body, DsType.helper, maxLines = 2)
            if (meta.isNotEmpty()) DsText(meta.joinToString(" · ") { "${it.label} ${it.value}" }, DsType.captionSmall, maxLines = 1)
        }
        if (status != null) { Spacer(Modifier.width(8.dp)); status() }
    }
}

/** 折线图：[series] 按顺序连成线，[thresholdValue] 画成一条横线。 */
@Composable
fun LifeTrendChart(
    series: List<Float>,
    dimensionLabels: List<String>,
    color: Color,
    thresholdValue: Float? = null,
    thresholdLabel: String? = null,
) {
    val lineColor = DsColor.textHelper
    Column(Modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(120.dp).background(DsColor.bgPress.copy(alpha = 0.3f))) {
            val all = series + listOfNotNull(thresholdValue)
            if (all.isEmpty()) return@Canvas
            val lo = all.min(); val hi = all.max(); val span = (hi - lo).takeIf { it > 0f } ?: 1f
            fun y(v: Float) = size.height - (v - lo) / span * size.height * 0.8f - size.height * 0.1f
            fun x(i: Int) = if (series.size <= 1) size.width / 2 else i * size.width / (series.size - 1)
            thresholdValue?.let { drawLine(lineColor, Offset(0f, y(it)), Offset(size.width, y(it)), 2f) }
            for (i in 1 until series.size) drawLine(color, Offset(x(i - 1), y(series[i - 1])), Offset(x(i), y(series[i])), 5f)
            series.forEachIndexed { i, v -> drawCircle(color, 7f, Offset(x(i), y(v))) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            dimensionLabels.firstOrNull()?.let { DsText(it, DsType.captionSmall) }
            thresholdLabel?.let { DsText(it, DsType.captionSmall) }
            dimensionLabels.lastOrNull()?.takeIf { dimensionLabels.size > 1 }?.let { DsText(it, DsType.captionSmall) }
        }
    }
}
