package com.cyrovio.schedule.compose.poster

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsSwitchRow
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.domain.poster.PosterComposer
import com.cyrovio.schedule.core.domain.poster.PosterCourse
import com.cyrovio.schedule.core.domain.poster.PosterDocument
import com.cyrovio.schedule.core.domain.poster.PosterExport
import com.cyrovio.schedule.core.domain.poster.PosterExportFormat
import com.cyrovio.schedule.core.domain.poster.PosterExportOptions
import com.cyrovio.schedule.core.domain.poster.PosterExportScale
import com.cyrovio.schedule.core.domain.poster.PosterFields
import com.cyrovio.schedule.core.domain.poster.PosterInput
import com.cyrovio.schedule.core.domain.poster.PosterOrientation
import com.cyrovio.schedule.core.domain.poster.PosterSizePreset
import com.cyrovio.schedule.core.domain.poster.PosterTemplate
import com.cyrovio.schedule.core.domain.poster.PosterTemplateId
import com.cyrovio.schedule.core.domain.poster.PosterTemplates
import com.cyrovio.schedule.core.domain.poster.PosterThemeId
import com.cyrovio.schedule.core.domain.poster.PosterThemes
import com.cyrovio.schedule.core.domain.poster.PosterTimeSlot
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate

/** 工作室初始状态：模板及其默认主题与版式，周次夹到学期内。 */
fun initialPosterStudioState(week: Int, totalWeeks: Int, template: PosterTemplateId): PosterStudioState =
    PosterStudioState().withTemplate(PosterTemplates.byId(template)).withWeek(week, totalWeeks)

/** 本地课程与作息 → 海报输入。 */
fun posterInputFromCourses(
    sourceCourses: List<Course>,
    week: Int,
    totalWeeks: Int,
    termLabel: String,
    semesterStart: LocalDate?,
    timeSlots: List<TimeSlot>,
    fields: PosterFields,
    author: String,
): PosterInput = PosterInput(
    courses = sourceCourses.map { PosterCourse.from(it) },
    week = week,
    totalWeeks = totalWeeks,
    termLabel = termLabel,
    semesterStart = semesterStart,
    timeSlots = timeSlots.map { PosterTimeSlot(it.number, it.startTime, it.endTime) },
    fields = fields,
    author = author,
)

/** 按当前选择排出整张海报。 */
fun PosterStudioState.document(input: PosterInput): PosterDocument =
    PosterComposer.compose(input, template, theme, spec, exportOptions)

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) DsColor.primary else DsColor.bgPress)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        DsText(label, DsType.helper.copy(color = if (selected) DsColor.onPrimary else DsColor.textBody), maxLines = 1)
    }
}

@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
internal fun PosterTopBar(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    onExport: () -> Unit,
    exportEnabled: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Chip("返回", selected = false, onClick = onBack)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            DsText(title, DsType.title, maxLines = 1)
            DsText(subtitle, DsType.helper.copy(color = DsColor.textHelper), maxLines = 1)
        }
        Chip("导出", selected = exportEnabled, onClick = { if (exportEnabled) onExport() })
    }
}

@Composable
internal fun PosterPreviewCard(
    document: PosterDocument,
    showSafeArea: Boolean,
    onPartial: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    PosterPreviewCanvas(
        document = document,
        modifier = modifier.aspectRatio(document.aspectRatio.coerceIn(0.3f, 3f)),
        showSafeArea = showSafeArea,
        onBlockTap = onPartial,
    )
}

@Composable
internal fun PosterEmptyCard(message: String, modifier: Modifier = Modifier) {
    DsGroupCard(modifier = modifier) {
        DsText(message, DsType.body.copy(color = DsColor.textHelper), modifier = Modifier.padding(16.dp))
    }
}

@Composable
internal fun PosterTemplateStrip(
    state: PosterStudioState,
    input: PosterInput,
    onTemplateSelected: (PosterTemplate) -> Unit,
) {
    DsSectionHeader("模板")
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PosterTemplates.all.forEach { template ->
            val selected = template.id == state.templateId
            // Thumbnails render at the small square preset so six of them stay cheap to lay out.
            val thumb = remember(input, template.id) {
                PosterComposer.compose(input, template, spec = template.withPreset(PosterSizePreset.SQUARE))
            }
            Column(
                modifier = Modifier
                    .width(96.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(if (selected) 2.dp else 1.dp, if (selected) DsColor.primary else DsColor.border, RoundedCornerShape(12.dp))
                    .clickable { onTemplateSelected(template) }
                    .padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PosterThumbnail(thumb, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
                Spacer(Modifier.height(4.dp))
                DsText(template.label, DsType.helper, maxLines = 1)
            }
        }
    }
}

private val accentChoices = listOf(
    0xFF3D6FE0.toInt(), 0xFFC8102E.toInt(), 0xFF2F7D6D.toInt(), 0xFFD0743C.toInt(), 0xFF7B5CD6.toInt(),
)

@Composable
internal fun PosterThemeSection(
    state: PosterStudioState,
    onThemeSelected: (PosterThemeId) -> Unit,
    onAccentSelected: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        DsSectionHeader("主题")
        DsGroupCard {
            ChipRow {
                PosterThemes.all.forEach { theme ->
                    Chip(theme.label, theme.id == state.themeId, onClick = { onThemeSelected(theme.id) })
                }
            }
            ChipRow {
                Chip("主题色", state.accent == null, onClick = { onAccentSelected(null) })
                accentChoices.forEach { argb ->
                    Box(
                        modifier = Modifier
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(Color(argb))
                            .border(if (state.accent == argb) 3.dp else 0.dp, DsColor.textTitle, CircleShape)
                            .clickable { onAccentSelected(argb) },
                    )
                }
            }
        }
    }
}

@Composable
internal fun PosterSizeSection(
    state: PosterStudioState,
    onPresetSelected: (PosterSizePreset) -> Unit,
    onOrientationSelected: (PosterOrientation) -> Unit,
    onSafeAreaChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        DsSectionHeader("尺寸")
        DsGroupCard {
            ChipRow {
                PosterSizePreset.shareable.forEach { preset ->
                    Chip(preset.label, preset == state.spec.preset, onClick = { onPresetSelected(preset) })
                }
            }
            ChipRow {
                PosterOrientation.entries.forEach { o ->
                    Chip(o.label, o == state.spec.orientation, onClick = { onOrientationSelected(o) })
                }
            }
            DsSwitchRow(title = "显示安全区", checked = state.showSafeArea, onCheckedChange = onSafeAreaChange)
        }
    }
}

@Composable
internal fun PosterWeekSection(
    state: PosterStudioState,
    totalWeeks: Int,
    onWeekChange: (Int) -> Unit,
) {
    DsSectionHeader("周次")
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Chip("上一周", selected = false, onClick = { onWeekChange(state.week - 1) })
        DsText(
            "第 ${state.week} 周 / 共 ${totalWeeks.coerceAtLeast(1)} 周",
            DsType.body,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
        )
        Chip("下一周", selected = false, onClick = { onWeekChange(state.week + 1) })
    }
}

@Composable
internal fun PosterFieldSection(
    state: PosterStudioState,
    onFieldsChange: (PosterFields) -> Unit,
    modifier: Modifier = Modifier,
) {
    val f = state.fields
    val rows: List<Triple<String, Boolean, (Boolean) -> PosterFields>> = listOf(
        Triple("教师", f.showTeacher) { v -> f.copy(showTeacher = v) },
        Triple("地点", f.showLocation) { v -> f.copy(showLocation = v) },
        Triple("周次", f.showWeeks) { v -> f.copy(showWeeks = v) },
        Triple("备注", f.showNote) { v -> f.copy(showNote = v) },
        Triple("节次", f.showTimeRange) { v -> f.copy(showTimeRange = v) },
        Triple("日期", f.showDates) { v -> f.copy(showDates = v) },
        Triple("周末", f.showWeekend) { v -> f.copy(showWeekend = v) },
        Triple("水印", f.showWatermark) { v -> f.copy(showWatermark = v) },
    )
    Column(modifier = modifier) {
        DsSectionHeader("显示字段", badgeText = "${f.enabledCount()}")
        DsGroupCard {
            ChipRow {
                rows.forEach { (label, on, set) -> Chip(label, on, onClick = { onFieldsChange(set(!on)) }) }
            }
        }
    }
}

@Composable
internal fun PosterInsightCard(document: PosterDocument, modifier: Modifier = Modifier) {
    val stats = document.layout.stats
    DsGroupCard(modifier = modifier) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            DsText("${stats.placed} 门课 · ${stats.totalSections} 节 · 版面${stats.densityLabel}", DsType.body)
            DsText(
                "${document.widthPx}×${document.heightPx} · 约 ${PosterExport.formatBytes(document.export.estimatedBytes)} · ${document.export.fileName}",
                DsType.helper.copy(color = DsColor.textHelper),
            )
            document.warnings().take(3).forEach { DsText(it, DsType.helper.copy(color = DsColor.textHelper)) }
        }
    }
}

@Composable
internal fun PosterBottomBar(onExport: () -> Unit, enabled: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) DsColor.primary else DsColor.bgPress)
            .clickable(enabled = enabled, onClick = onExport)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        DsText("导出海报", DsType.button.copy(color = if (enabled) DsColor.onPrimary else DsColor.textHelper))
    }
}

@Composable
internal fun PosterToast(message: String, error: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .padding(horizontal = 24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (error) DsColor.errorSoft else DsColor.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        DsText(message, DsType.helper.copy(color = if (error) DsColor.errorText else DsColor.textTitle))
    }
}

@Composable
internal fun PosterExportSheet(
    visible: Boolean,
    document: PosterDocument,
    exporting: Boolean,
    onClose: () -> Unit,
    onExport: (PosterExportOptions) -> Unit,
) {
    if (!visible) return
    var options by remember(document.exportOptions) { mutableStateOf(document.exportOptions) }
    val plan = remember(options, document) { PosterExport.plan(document.spec, document.input, document.template, options, document.copy, document.theme) }
    Box(
        modifier = Modifier.fillMaxSize().background(DsColor.bgOverlay).clickable(onClick = onClose),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(DsColor.bgPage)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(bottom = 12.dp),
        ) {
            DsSectionHeader("导出设置")
            ChipRow {
                PosterExportFormat.entries.forEach { fmt ->
                    Chip(fmt.label, fmt == options.format, onClick = { options = options.copy(format = fmt) })
                }
                PosterExportScale.entries.forEach { s ->
                    Chip("${s.id} ${s.label}", s == options.scale, onClick = { options = options.copy(scale = s) })
                }
            }
            DsSwitchRow(title = "水印", checked = options.includeWatermark, onCheckedChange = { options = options.copy(includeWatermark = it) })
            DsSwitchRow(title = "导出后分享", checked = options.shareAfterExport, onCheckedChange = { options = options.copy(shareAfterExport = it) })
            DsText(
                "${plan.fileName} · ${plan.widthPx}×${plan.heightPx} · 约 ${PosterExport.formatBytes(plan.estimatedBytes)}",
                DsType.helper.copy(color = DsColor.textHelper),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            )
            PosterBottomBar(onExport = { onExport(options) }, enabled = !exporting)
        }
    }
}
