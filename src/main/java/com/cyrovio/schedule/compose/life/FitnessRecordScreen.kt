/*
 * Renders a student's fitness-test history from a list of records and a list of per-metric
 * standards, picking the male or female thresholds from genderMale. The records are sorted once by
 * date ascending; the last one feeds the header block and the first and last values of the
 * selected metric feed the trend summary. Loading, error and empty states come first, and the full
 * layout is built only once records exist. The selected metric lives in local Compose state: the
 * filter chips write it, and the chart, threshold line and trend text read it. FitnessValueCell
 * lays out the small label/value/unit cells in each history card.
 */
package com.cyrovio.schedule.compose.life

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

/**
 * Fitness record screen: latest result, trend chart per metric, history list
 * and a comparison against the gender-specific standards.
 */
@Composable
fun FitnessRecordScreen(
    records: List<FitnessRecord>,
    standards: List<FitnessStandard>,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    genderMale: Boolean = true,
    onSelectRecord: ((FitnessRecord) -> Unit)? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
) {
    // Without standards every metric kind is offered.
    val metricKinds = remember(standards) {
        // With no standards, every FitnessMetricKind entry becomes a chip; otherwise the chips
        // follow the order of the standards list, one per standard, and a repeated kind gives a
        // repeated chip.
        if (standards.isEmpty()) FitnessMetricKind.entries.toList() else standards.map { it.kind }
    }
    // This state is remembered without a key, so it keeps its value when metricKinds is
    // recomputed; BMI is the fallback only if the kinds list comes out empty.
    var selectedMetric by remember {
        mutableStateOf(metricKinds.firstOrNull() ?: FitnessMetricKind.BMI)
    }
    // The list is sorted once per records instance and reused for the header, the chart, its
    // labels and the history list, so all four share the same date order.
    val sortedAsc = remember(records) { records.sortedBy { it.date } }
    // This is null only when records is empty, and that case is handled by the empty branch before
    // latest is read.
    val latest = sortedAsc.lastOrNull()
    val bottomPadding = DsInset.bottomFloatingPadding(16.dp)

    // The onBack wrapper is remembered per onBack, so the scaffold always gets a non-null lambda;
    // it does nothing when onBack is null.
    LifeScreenScaffold(
        title = "体测记录",
        onBack = remember(onBack) { { onBack?.invoke() } },
        modifier = modifier,
        subtitle = "共 ${records.size} 次记录",
        trailing = {
            if (genderMale) {
                // The badge only names which threshold set, male or female, the comparisons below
                // use.
                DsBadge(text = "男生标准", kind = DsBadgeKind.Primary)
            } else {
                DsBadge(text = "女生标准", kind = DsBadgeKind.Info)
            }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // The branches are checked in order, so isLoading hides any errorMessage, and an error
            // hides the empty and content states.
            when {
                isLoading -> {
                    LifeLoadingState(message = "正在加载体测记录…")
                    Spacer(Modifier.height(bottomPadding))
                }
                // onRetry is passed through as is; when it is null, the error state gets no
                // action.
                errorMessage != null -> {
                    LifeErrorState(
                        title = "加载体测记录失败",
                        message = errorMessage,
                        onAction = onRetry,
                    )
                    Spacer(Modifier.height(bottomPadding))
                }
                // This branch is reached only when not loading and no error is set, so it means a
                // loaded but empty history.
                records.isEmpty() -> {
                    LifeCard {
                        DsText(text = "暂无体测记录")
                    }
                    Spacer(Modifier.height(bottomPadding))
                }
                else -> {
                    // The grade segment is added to the header line only when grade is not empty.
                    latest?.let { record ->
                        LifeStatHead(
                            title = "最近一次（${record.date}）",
                            primaryValue = formatLifeNumber(record.bmi, 1),
                            primaryUnit = "BMI",
                            primaryLabel = "身高 ${formatLifeNumber(record.heightCm, 1)} cm · 体重 ${formatLifeNumber(record.weightKg, 1)} kg${if (record.grade.isNotEmpty()) " · 等级 ${record.grade}" else ""}",
                            metrics = listOf(
                                LifeMetric(label = "肺活量", value = "${record.vitalCapacity}", caption = "毫升"),
                                LifeMetric(label = "引体向上", value = "${record.pullUp}", caption = "次"),
                                LifeMetric(label = "坐位体前屈", value = formatLifeNumber(record.sitAndReach, 1), caption = "厘米"),
                            ),
                        )
                    }

                    LifeSectionHeader(
                        title = "成绩趋势",
                        meta = "按测试日期排列",
                        hintTrailing = selectedMetric.label,
                    )
                    // If selectedMetric is not in the current kinds list, indexOf returns -1 and
                    // coerceAtLeast(0) highlights the first chip, while the stored selection stays
                    // unchanged. The onSelect lambda is remembered per metricKinds, so it maps the
                    // chip index against the current list.
                    LifeFilterChips(
                        options = metricKinds.map { it.label },
                        selectedIndex = metricKinds.indexOf(selectedMetric).coerceAtLeast(0),
                        onSelect = remember(metricKinds) { { index: Int -> selectedMetric = metricKinds[index] } },
                    )
                    Spacer(Modifier.height(8.dp))

                    // Each record is reduced to the selected metric's value as a Float, one point
                    // per record, in ascending date order, matching the labels built below.
                    val series = sortedAsc.map { it.valueOf(selectedMetric).toFloat() }
                    // Only the first standard for the selected kind is used. When none exists,
                    // thresholdValue is null and the chart gets no threshold line or label.
                    val activeStandard = standards.firstOrNull { it.kind == selectedMetric }
                    val thresholdValue = activeStandard?.let { s ->
                        if (genderMale) s.qualifiedMale else s.qualifiedFemale
                    }
                    LifeCard {
                        // With zero or one point the hint is shown, but the chart is still drawn
                        // below it.
                        if (sortedAsc.size < 2) {
                            DsText(
                                text = "至少两次记录才能绘制趋势曲线。",
                                type = DsType.helper,
                                maxLines = 2,
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                        val labels = sortedAsc.map { it.date }
                        LifeTrendChart(
                            series = series,
                            dimensionLabels = labels,
                            color = DsColor.primary,
                            thresholdValue = thresholdValue?.toFloat(),
                            thresholdLabel = thresholdValue?.let { "合格线 ${formatLifeNumber(it, 1)}" },
                        )
                        // first() and last() cannot throw here, because this branch runs only when
                        // records is not empty. With a single record, first and last are the same
                        // value, delta is 0 and the rising wording is used.
                        if (activeStandard != null && thresholdValue != null) {
                            Spacer(Modifier.height(8.dp))
                            val first = series.first()
                            val last = series.last()
                            val delta = last - first
                            // A delta of zero counts as rising. For example, vital capacity going
                            // from 3800 to 4200 gives delta 400, shown as the latest value plus a
                            // rise of 400. Going from 4200 to 3800 shows a fall of 400, because
                            // abs removes the sign.
                            val trendWord = if (delta >= 0) "较首次上升" else "较首次下降"
                            DsText(
                                text = "最近一次 ${formatLifeNumber(last.toDouble(), 1)}，$trendWord ${formatLifeNumber(kotlin.math.abs(delta).toDouble(), 1)}（${selectedMetric.unit}）",
                                type = DsType.badge.copy(color = DsColor.textHelper),
                                maxLines = 2,
                            )
                        }
                    }

                    // 历次成绩
                    LifeSectionHeader(
                        title = "历次成绩",
                        meta = "共 ${sortedAsc.size} 次",
                    )
                    // The history is listed newest first, by reversing the ascending order rather
                    // than sorting the original records again.
                    sortedAsc.sortedByDescending { it.date }.forEach { item ->
                        LifeCard(onClick = onSelectRecord?.let { cb -> remember(cb, item) { { cb(item) } } }) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                DsText(
                                    text = item.date,
                                    type = DsType.rowTitle,
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                )
                                // Only positive scores get a badge, so a score of 0 shows no score
                                // badge.
                                if (item.score > 0) {
                                    DsBadge(text = "${item.score} 分", kind = DsBadgeKind.Primary)
                                    Spacer(Modifier.width(6.dp))
                                }
                                if (item.grade.isNotEmpty()) {
                                    DsBadge(text = item.grade, kind = DsBadgeKind.Neutral)
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            // Each of the three cells takes weight 1f, so the row splits into
                            // equal thirds. The second row uses the same split so that its columns
                            // line up with this one.
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                FitnessValueCell("身高", formatLifeNumber(item.heightCm, 1), "cm", modifier = Modifier.weight(1f))
                                FitnessValueCell("体重", formatLifeNumber(item.weightKg, 1), "kg", modifier = Modifier.weight(1f))
                                // BMI passes an empty unit, so FitnessValueCell draws no unit text
                                // for it.
                                FitnessValueCell("BMI", formatLifeNumber(item.bmi, 1), "", modifier = Modifier.weight(1f))
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                FitnessValueCell("肺活量", "${item.vitalCapacity}", "毫升", modifier = Modifier.weight(1f))
                                FitnessValueCell("引体向上", "${item.pullUp}", "次", modifier = Modifier.weight(1f))
                                FitnessValueCell("坐位体前屈", formatLifeNumber(item.sitAndReach, 1), "厘米", modifier = Modifier.weight(1f))
                            }
                            // Each record card gets one status chip per standard, judged against
                            // that record's own value, not the latest record's.
                            if (standards.isNotEmpty()) {
                                Spacer(Modifier.height(10.dp))
                                DsDivider(inset = 0.dp)
                                Spacer(Modifier.height(8.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    standards.forEach { s ->
                                        val value = item.valueOf(s.kind)
                                        // ok sets the chip background and text colour. The wording
                                        // checks excel first, so an excellent value reads as
                                        // excellent whatever ok returns, but the colours still
                                        // follow ok.
                                        val ok = s.isQualified(s.kind, value, genderMale)
                                        val excel = s.isExcellent(s.kind, value, genderMale)
                                        Box(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(DsRadius.xs))
                                                .background(if (ok) DsColor.successSoft else DsColor.bgPress)
                                                .padding(horizontal = 8.dp, vertical = 4.dp),
                                            contentAlignment = Alignment.TopStart,
                                        ) {
                                            DsText(
                                                text = "${s.kind.label} ${if (excel) "优秀" else if (ok) "达标" else "未达标"}",
                                                type = DsType.badge.copy(
                                                    color = if (ok) DsColor.successText else DsColor.textHelper,
                                                ),
                                                maxLines = 1,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }

                    // 项目标准对照
                    LifeSectionHeader(
                        title = "项目标准对照",
                        meta = if (genderMale) "男生标准" else "女生标准",
                    )
                    // This section lists every standard with its thresholds for the chosen gender,
                    // and marks whether the latest record passes each one.
                    if (standards.isEmpty()) {
                        LifeCard { DsText(text = "暂无标准") }
                    } else {
                        LifeCard {
                            standards.forEachIndexed { idx, s ->
                                if (idx > 0) DsDivider(inset = 0.dp)
                                // q is always present for both genders, while upper and ex may be
                                // null and are then left out of the detail text.
                                val q = if (genderMale) s.qualifiedMale else s.qualifiedFemale
                                val upper = if (genderMale) s.upperMale else s.upperFemale
                                val ex = if (genderMale) s.excellentMale else s.excellentFemale
                                val latestValue = latest?.valueOf(s.kind)
                                // ok is false when there is no latest value, so a missing record
                                // shows as not passed rather than as passed.
                                val ok = latestValue != null && s.isQualified(s.kind, latestValue, genderMale)
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        DsText(
                                            text = s.kind.label,
                                            type = DsType.body.copy(
                                                color = DsColor.textTitle,
                                                fontWeight = FontWeight.W600,
                                            ),
                                            maxLines = 1,
                                        )
                                        Spacer(Modifier.height(2.dp))
                                        // For example, with q 3100, no upper and an excellent
                                        // value of 4800, the text reads 合格 3100 · 优秀 4800 followed
                                        // by the unit, using formatLifeNumber's output for the
                                        // numbers. When upper is set, a "~ upper" range follows
                                        // the qualified value.
                                        val detail = buildString {
                                            append("合格 ")
                                            append(formatLifeNumber(q, 1))
                                            if (upper != null) { append(" ~ "); append(formatLifeNumber(upper, 1)) }
                                            if (ex != null) { append(" · 优秀 "); append(formatLifeNumber(ex, 1)) }
                                            // Kinds with an empty unit get neither the unit nor
                                            // the space in front of it.
                                            if (s.kind.unit.isNotEmpty()) { append(" "); append(s.kind.unit) }
                                        }
                                        DsText(
                                            text = detail,
                                            type = DsType.helper,
                                            maxLines = 2,
                                        )
                                        if (latestValue != null) {
                                            Spacer(Modifier.height(2.dp))
                                            DsText(
                                                text = "最近一次 ${formatLifeNumber(latestValue, 1)}${s.kind.unit}",
                                                type = DsType.badge.copy(color = DsColor.textPlaceholder),
                                                maxLines = 1,
                                            )
                                        }
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    DsBadge(
                                        text = if (ok) "达标" else "未达标",
                                        kind = if (ok) DsBadgeKind.Success else DsBadgeKind.Neutral,
                                    )
                                }
                            }
                        }
                    }
                    // Each branch of the when ends with the same bottomPadding spacer, taken from
                    // DsInset.bottomFloatingPadding, so the last content can scroll up into view
                    // past that bottom space.
                    Spacer(Modifier.height(bottomPadding))
                }
            }
        }
    }
}

/**
 * Stacks a small label above a bold value and an optional unit. The value and unit are
 * bottom-aligned, and the unit gets 2dp bottom padding so it sits near the value's baseline. The
 * cell takes its width from the caller's modifier, which the history rows set to weight(1f).
 */
@Composable
private fun FitnessValueCell(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        DsText(text = label, type = DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            DsText(
                text = value,
                type = DsType.body.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.W700,
                    color = DsColor.textTitle,
                ),
                maxLines = 1,
            )
            // An empty unit skips both the spacer and the unit text, so a unitless value such as
            // BMI ends flush with its number.
            if (unit.isNotEmpty()) {
                Spacer(Modifier.width(2.dp))
                DsText(
                    text = unit,
                    type = DsType.badge.copy(
                        color = DsColor.textHelper,
                        fontSize = DsType.sizeCaption,
                    ),
                    modifier = Modifier.padding(bottom = 2.dp),
                    maxLines = 1,
                )
            }
        }
    }
}
