/*
 * Builds the course-schedule poster editor and the route that feeds it. The route reads courses,
 * the current week, time slots, semester start and author from the view model's repository and
 * semester store, then hands them to the screen. The screen keeps every editing choice in one
 * studio state value. From that state and the source data it derives a poster input, and from the
 * input a document, which drives the top bar, preview, insight card and export sheet. Export
 * renders through the bitmap exporter on the IO dispatcher, one run at a time, and reports the
 * outcome in a toast that clears itself.
 */
package com.cyrovio.schedule.compose.poster

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.core.domain.poster.PosterDocument
import com.cyrovio.schedule.core.domain.poster.PosterExportOptions
import com.cyrovio.schedule.core.domain.poster.PosterTemplateId
import com.cyrovio.schedule.core.domain.poster.PosterText
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 课表海报工作台。
 *
 * 页面保持预览、模板、主题、尺寸、周次、字段和导出的垂直顺序；导出走领域
 * bitmap 渲染链路，不把 Compose View 截屏作为保存事实来源。
 */
@Composable
fun PosterStudioScreen(
    courses: List<Course> = emptyList(),
    week: Int = 1,
    totalWeeks: Int = 20,
    termLabel: String = "",
    semesterStart: LocalDate? = null,
    timeSlots: List<TimeSlot> = emptyList(),
    author: String = "",
    initialTemplate: PosterTemplateId = PosterTemplateId.CLASSIC,
    onBack: () -> Unit = {},
    onExported: (PosterExportResult) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on week, totalWeeks and initialTemplate, so a change to any of them rebuilds the state
    // from scratch and drops the user's theme, size, field and week edits.
    var studioState by remember(week, totalWeeks, initialTemplate) {
        mutableStateOf(initialPosterStudioState(week = week, totalWeeks = totalWeeks, template = initialTemplate))
    }
    var showExport by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var lastExport by remember { mutableStateOf<PosterExportResult?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }
    var toastError by remember { mutableStateOf(false) }

    // Recomputed only when the source data changes. The fields captured here are whatever the
    // state held at that moment, and the next step swaps in the current fields and week, so
    // editing those never re-reads the courses.
    val baseInput = remember(courses, week, totalWeeks, termLabel, semesterStart, timeSlots, author) {
        posterInputFromCourses(
            sourceCourses = courses,
            week = week,
            totalWeeks = totalWeeks,
            termLabel = termLabel,
            semesterStart = semesterStart,
            timeSlots = timeSlots,
            fields = studioState.fields,
            author = author,
        )
    }
    val input = remember(baseInput, studioState.fields, studioState.week) {
        // The week is clamped into 1..totalWeeks, with totalWeeks raised to at least 1. For
        // example, week 25 with 20 weeks becomes 20, and any week with totalWeeks 0 becomes 1.
        baseInput.copy(
            week = studioState.week.coerceIn(1, baseInput.totalWeeks.coerceAtLeast(1)),
            fields = studioState.fields,
        )
    }
    // showSafeArea is not a key because it is passed straight to the preview and is not read
    // through the document.
    val document = remember(
        input,
        studioState.templateId,
        studioState.themeId,
        studioState.accent,
        studioState.spec,
        studioState.exportOptions,
    ) {
        studioState.document(input)
    }

    // Each change of the toast key restarts this effect, so a new message gets a fresh 4200 ms
    // timer before it is cleared. Setting toast to null cancels the pending clear.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(4200)
            toast = null
        }
    }

    // The exporting flag is set synchronously, before the coroutine launches, so a second call in
    // the same frame returns at once instead of starting a parallel export.
    fun runExport(options: PosterExportOptions) {
        if (exporting) return
        exporting = true
        toast = null
        scope.launch {
            // Rendering and saving run on the IO dispatcher. runCatching turns any exception into
            // a failed Result, so the error reaches the toast instead of escaping the coroutine.
            val result = withContext(Dispatchers.IO) {
                runCatching { PosterBitmapExporter.export(context, document, options) }
            }
            // Cleared before either branch runs, which re-enables the bottom bar and lets the
            // sheet close again.
            exporting = false
            result.onSuccess { export ->
                lastExport = export
                // The options are stored only on success. Because exportOptions is a document key,
                // the document is rebuilt with them.
                studioState = studioState.copy(exportOptions = options)
                toast = "已生成 ${export.plan.fileName}"
                toastError = false
                showExport = false
                onExported(export)
                if (options.shareAfterExport) {
                    // Sharing runs back on the composition's scope after the file exists. A false
                    // result replaces the success toast with an error-styled one, while the export
                    // itself still counts as done.
                    val shared = PosterBitmapExporter.share(context, export, export.plan)
                    if (!shared) {
                        toast = "已生成，但没有可用的分享应用"
                        toastError = true
                    }
                }
            }.onFailure { error ->
                toast = "导出失败：${error.message ?: error::class.simpleName ?: "未知错误"}"
                toastError = true
            }
        }
    }

    // The Box lets the toast and export sheet draw on top of the column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DsColor.bgPage),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The top bar opens the sheet whenever there are courses, even mid-export. runExport's
            // guard stops a second run in that case.
            PosterTopBar(
                title = "课表海报",
                subtitle = "第${studioState.week}周 · ${document.template.label} · ${document.layout.stats.placed} 门课",
                onBack = onBack,
                onExport = { showExport = true },
                exportEnabled = courses.isNotEmpty(),
            )

            // weight(1f) gives the list all the height left between the top and bottom bars.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(top = 4.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item(key = "preview") {
                    PosterPreviewCard(
                        document = document,
                        showSafeArea = studioState.showSafeArea,
                        onPartial = { message ->
                            toast = message
                            toastError = false
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    )
                }

                // The empty-state card is inserted under the preview only when the document
                // reports no content. Its message is built from the same input.
                if (document.isEmpty) {
                    item(key = "empty") {
                        PosterEmptyCard(
                            message = PosterText.emptyState(input),
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        )
                    }
                }

                item(key = "templates") {
                    PosterTemplateStrip(
                        state = studioState,
                        input = input,
                        onTemplateSelected = { template ->
                            studioState = studioState.withTemplate(template)
                        },
                    )
                }

                item(key = "theme") {
                    PosterThemeSection(
                        state = studioState,
                        onThemeSelected = { theme -> studioState = studioState.withTheme(theme) },
                        onAccentSelected = { color -> studioState = studioState.withAccent(color) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    )
                }

                item(key = "size") {
                    PosterSizeSection(
                        state = studioState,
                        onPresetSelected = { preset -> studioState = studioState.withPreset(preset) },
                        onOrientationSelected = { orientation -> studioState = studioState.withOrientation(orientation) },
                        onSafeAreaChange = { show -> studioState = studioState.copy(showSafeArea = show) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    )
                }

                // withWeek receives the screen's totalWeeks parameter as its bound, not the
                // input's value.
                item(key = "week") {
                    PosterWeekSection(
                        state = studioState,
                        totalWeeks = totalWeeks,
                        onWeekChange = { targetWeek -> studioState = studioState.withWeek(targetWeek, totalWeeks) },
                    )
                }

                item(key = "fields") {
                    PosterFieldSection(
                        state = studioState,
                        onFieldsChange = { fields -> studioState = studioState.withFields(fields) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    )
                }

                item(key = "insight") {
                    PosterInsightCard(
                        document = document,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    )
                }

                item(key = "tail") {
                    Spacer(Modifier.height(2.dp))
                }
            }

            // Disabled both when there are no courses and while an export is in flight.
            PosterBottomBar(
                onExport = { showExport = true },
                enabled = courses.isNotEmpty() && !exporting,
            )
        }

        // The delegated var is copied into a local so the null check can smart-cast it.
        val toMessage = toast
        if (toMessage != null) {
            PosterToast(
                message = toMessage,
                error = toastError,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 102.dp),
            )
        }

        // The sheet is always composed and shown through visible. Close requests are ignored while
        // exporting, so the sheet stays open until the result arrives, and success hides it.
        PosterExportSheet(
            visible = showExport,
            document = document,
            exporting = exporting,
            onClose = { if (!exporting) showExport = false },
            onExport = { options ->
                runExport(options)
            },
        )
    }
}

/**
 * 在调用线程上渲染并保存海报，异常包装进 [Result]。
 */
fun exportPoster(
    context: Context,
    document: PosterDocument,
    options: PosterExportOptions = document.exportOptions,
): Result<PosterExportResult> = runCatching {
    // Unlike runExport, this does no dispatcher switch and touches no UI state, so it blocks
    // whichever thread calls it. When no options are passed, the document's own export options are
    // used.
    PosterBitmapExporter.export(context, document, options)
}

@Composable
fun PosterStudioRoute(vm: AppViewModel, onBack: () -> Unit) {
    // term is read on every recomposition. totalWeeks and the term label below also depend on it
    // and are not remembered.
    val repo = vm.repo
    val semesterStore = vm.core.semesterStore
    val term = semesterStore.selectedTerm()

    // These reads are cached against vm.dataRevision, so the repository is queried again only
    // after the revision changes.
    val courses = remember(vm.dataRevision) { repo.coursesForSelectedTerm() }
    // When the repository has no current week, the screen starts at week 1.
    val week = remember(vm.dataRevision) { repo.currentWeek() ?: 1 }
    val timeSlots = remember(vm.dataRevision) { repo.timeSlots() }
    val semesterStart = remember(vm.dataRevision) { posterSemesterStart(semesterStore.semesterStart(term)) }
    // With no signed-in user, or no real name, the author is an empty string.
    val author = remember(vm.dataRevision) { vm.core.prefs.user?.realName ?: "" }

    PosterStudioScreen(
        courses = courses,
        week = week,
        totalWeeks = semesterStore.totalWeeks(term),
        termLabel = semesterStore.formatTermLabel(term),
        semesterStart = semesterStart,
        timeSlots = timeSlots,
        author = author,
        onBack = onBack,
    )
}

/**
 * A null or unparseable stored value becomes null rather than throwing, and the screen then runs
 * without a semester start date.
 */
private fun posterSemesterStart(raw: String?): LocalDate? =
    raw?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
