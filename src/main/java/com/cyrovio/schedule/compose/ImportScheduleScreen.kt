package com.cyrovio.schedule.compose

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.AiTimetableParser
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.ShareCode
import com.cyrovio.schedule.core.data.importing.ImportBaseConfig
import com.cyrovio.schedule.core.data.importing.ImportDrafts
import com.cyrovio.schedule.core.data.importing.ImportInputFormat
import com.cyrovio.schedule.core.data.importing.ImportSource
import com.cyrovio.schedule.core.data.importing.ImportValidator
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val DAY_NAMES = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * 导入课表：教务系统、教务页面源码、JSON、ICS 文件、AI 文本与 SDCT1 口令六种来源，
 * 统一解析成预览，确认后经 [AppViewModel.applyImportedCourses] 写入所选学期。
 */
@Composable
fun ImportScheduleScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = vm.core.courseStore
    val semester = vm.core.semesterStore

    val tab = remember { mutableStateOf(ImportTab.JW) }
    val term = remember { mutableStateOf(semester.selectedTerm()) }
    val input = remember { mutableStateOf("") }
    val jwAccount = remember { mutableStateOf("") }
    val jwPassword = remember { mutableStateOf("") }
    val jwRemember = remember { mutableStateOf(true) }
    val jwError = remember { mutableStateOf("") }
    val jwProgress = remember { mutableStateOf("") }
    val jwLoading = remember { mutableStateOf(false) }
    val parsing = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<List<JwApi.ImportedCourse>>(emptyList()) }
    val warnings = remember { mutableStateOf<List<String>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    val metaStart = remember { mutableStateOf<String?>(null) }
    val metaWeeks = remember { mutableStateOf<Int?>(null) }
    val metaSlots = remember { mutableStateOf<List<TimeSlot>?>(null) }
    val manualSemesterStart = remember { mutableStateOf("") }
    val fileName = remember { mutableStateOf("") }
    val replace = remember { mutableStateOf(false) }

    fun base() = ImportBaseConfig.of(semester.totalWeeks(term.value), store.timeSlots(term.value), semester.semesterStart(term.value), term.value)

    fun show(
        courses: List<JwApi.ImportedCourse>,
        start: String? = null,
        weeks: Int? = null,
        slots: List<TimeSlot>? = null,
        notes: List<String> = emptyList(),
    ) {
        preview.value = courses
        metaStart.value = start
        metaWeeks.value = weeks
        metaSlots.value = slots
        manualSemesterStart.value = start.orEmpty()
        warnings.value = notes.filter { it.isNotBlank() }
        message.value = if (courses.isEmpty()) notes.firstOrNull { it.isNotBlank() } ?: "没有识别出课程" else ""
    }

    fun parseText() {
        val text = input.value.trim()
        jwError.value = ""
        if (text.isEmpty()) {
            show(emptyList(), notes = listOf("请先粘贴要导入的内容"))
            return
        }
        when (tab.value) {
            ImportTab.HTML -> JwApi.parseCourseGrid(text).let { found ->
                show(found, notes = if (found.isNotEmpty()) emptyList() else listOf("没有在源码里找到课表表格（需含 id=\"kbtable\" 的「我的课表」页面）"))
            }
            ImportTab.JSON -> importDraftText(text, ImportSource.DOCUMENT, base(), ImportInputFormat.JSON, ::show)
            ImportTab.AI -> {
                // The parser's own rules run first; when they find nothing, the text goes through
                // the import validator, which also reads JSON and tables.
                val ai = runCatching { AiTimetableParser.parse(text) }.getOrNull()
                if (ai != null && ai.courses.isNotEmpty()) {
                    show(ai.courses, ai.semesterStart, ai.totalWeeks, ai.timeSlots, ai.warnings)
                } else {
                    importDraftText(text, ImportSource.AI_TEXT, base(), null, ::show)
                }
            }
            ImportTab.TOKEN -> {
                val parsed = ShareCode.parseExternal(text)
                if (parsed == null) {
                    show(emptyList(), notes = listOf("不是 SDCT1 口令：首行应为 SDCT1"))
                } else {
                    show(
                        parsed.courses.map { JwApi.ImportedCourse(it.name, it.position, it.day, it.startSection, it.endSection, it.weeks, it.teacher) },
                        weeks = parsed.totalWeeks,
                        slots = parsed.timeSlots?.let { ShareCode.toTimeSlots(it) },
                        notes = parsed.warnings,
                    )
                }
            }
            else -> Unit
        }
    }

    val pickJson = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            val text = withContext(Dispatchers.IO) { readUriText(context, uri) }
            if (text.isNullOrBlank()) {
                show(emptyList(), notes = listOf("读取文件失败"))
            } else {
                input.value = text
                fileName.value = uri.lastPathSegment?.substringAfterLast('/').orEmpty()
                parseText()
            }
        }
    }
    val pickIcs = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            importIcsFile(
                store, semester, uri, parsing, warnings, preview, message, context, term,
                metaStart, metaWeeks, metaSlots, manualSemesterStart, fileName,
            )
            if (preview.value.isEmpty() && message.value.isEmpty()) {
                message.value = warnings.value.firstOrNull() ?: "ICS 里没有可导入的课程"
            }
        }
    }

    GlassScreen { backdrop ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AhutSectionTitle("导入课表")
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ImportTab.entries.forEach { t ->
                    ActionChip(t.label, active = tab.value == t) {
                        if (tab.value != t) {
                            tab.value = t
                            input.value = ""
                            show(emptyList())
                            message.value = ""
                        }
                    }
                }
            }
            AhutCard(backdrop) {
                AhutText(tab.value.hint, palTextHelper, 12)
                Spacer(Modifier.height(10.dp))
                AhutText("导入到学期", palTextPrimary, 13, FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    (listOf(term.value) + semester.listRecentTerms(4)).distinct().forEach { t ->
                        ActionChip(semester.formatTermLabel(t), active = term.value == t) { term.value = t }
                    }
                }
                Spacer(Modifier.height(10.dp))
                when (tab.value) {
                    ImportTab.JW -> {
                        AhutTextField(jwAccount.value, { jwAccount.value = it }, "学号")
                        Spacer(Modifier.height(8.dp))
                        AhutTextField(jwPassword.value, { jwPassword.value = it }, "教务密码", secure = true)
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AhutToggle(jwRemember.value, { jwRemember.value = it })
                            Spacer(Modifier.width(8.dp))
                            AhutText("记住密码", palTextBody, 13)
                        }
                        Spacer(Modifier.height(8.dp))
                        AhutButton(
                            if (jwLoading.value) "抓取中…" else "登录并抓取课表",
                            onClick = {
                                jwError.value = ""
                                if (jwAccount.value.isBlank() || jwPassword.value.isBlank()) {
                                    jwError.value = "请输入学号和教务密码"
                                    return@AhutButton
                                }
                                jwLoading.value = true
                                jwProgress.value = "正在登录教务系统…"
                                scope.launch {
                                    importScheduleLoginAndFetch(
                                        vm, jwAccount, jwPassword, jwError, jwProgress, jwRemember, term, preview,
                                        metaStart, metaWeeks, metaSlots, manualSemesterStart, fileName, jwLoading,
                                    )
                                    warnings.value = emptyList()
                                    message.value = ""
                                }
                            },
                            enabled = !jwLoading.value,
                        )
                        if (jwProgress.value.isNotEmpty()) AhutText(jwProgress.value, palTextHelper, 12)
                        if (jwError.value.isNotEmpty()) AhutText(jwError.value, palDanger, 12)
                    }
                    ImportTab.ICS -> {
                        AhutButton(
                            if (parsing.value) "解析中…" else "选择 .ics 文件",
                            onClick = { pickIcs.launch(arrayOf("text/calendar", "text/plain", "application/octet-stream", "*/*")) },
                            enabled = !parsing.value,
                        )
                    }
                    else -> {
                        AhutTextField(
                            input.value, { input.value = it },
                            when (tab.value) {
                                ImportTab.HTML -> "粘贴「我的课表」页面源码"
                                ImportTab.JSON -> "粘贴 JSON，或选择 JSON 文件"
                                ImportTab.AI -> "粘贴 AI 输出的课表文本"
                                else -> "粘贴 SDCT1 口令"
                            },
                            singleLine = false,
                            minLines = 4,
                            maxLines = 12,
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AhutButton("解析", onClick = { parseText() }, small = true)
                            if (tab.value == ImportTab.JSON) {
                                Spacer(Modifier.width(8.dp))
                                AhutButton(
                                    "选择 JSON 文件",
                                    onClick = { pickJson.launch(arrayOf("application/json", "text/plain", "*/*")) },
                                    variant = AhutButtonVariant.Secondary,
                                    small = true,
                                )
                            }
                        }
                    }
                }
                if (fileName.value.isNotEmpty()) AhutText("文件：${fileName.value}", palTextHelper, 11)
            }

            if (message.value.isNotEmpty()) {
                AhutCard(backdrop) { AhutText(message.value, palDanger, 12, FontWeight.Bold) }
            }
            if (warnings.value.isNotEmpty() && preview.value.isNotEmpty()) {
                AhutCard(backdrop, outlined = true) {
                    warnings.value.take(5).forEach { AhutText("· $it", palOrange, 11) }
                }
            }
            if (preview.value.isNotEmpty()) {
                AhutCard(backdrop) {
                    val invalid = preview.value.count { !isValidCourseName(it.name) }
                    AhutText("预览：${preview.value.size - invalid} 门课程", palTextPrimary, 14, FontWeight.Bold)
                    if (invalid > 0) AhutText("$invalid 条课程名无效（如纯数字），导入时跳过", palOrange, 11)
                    Spacer(Modifier.height(6.dp))
                    // Invalid names are listed first so they are seen before the import.
                    preview.value.sortedWith(compareBy({ it.day }, { it.startSection })).withIndex()
                        .sortedWith(InvalidNameFirstComparator()).forEach { (_, c) ->
                        val where = if (c.position.isNotBlank()) " @${c.position}" else ""
                        val who = if (c.teacher.isNotBlank()) " ${c.teacher}" else ""
                        AhutText(
                            "周${DAY_NAMES.getOrElse(c.day - 1) { "${c.day}" }} ${c.startSection}-${c.endSection}节 ${c.name}$where$who [${ShareCode.formatWeeks(c.weeks).ifEmpty { "全部" }}周]",
                            if (isValidCourseName(c.name)) palTextBody else palTextHelper, 12,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    val weeksNote = metaWeeks.value?.let { "共 $it 周" } ?: "总周数沿用本学期设置"
                    val slotNote = metaSlots.value?.let { "含 ${it.size} 节作息" } ?: "作息沿用本学期设置"
                    AhutText("$weeksNote · $slotNote", palTextHelper, 11)
                    Spacer(Modifier.height(6.dp))
                    AhutTextField(manualSemesterStart.value, { manualSemesterStart.value = it.trim() }, "开学日期 yyyy-MM-dd（留空沿用本学期）", label = "开学日期")
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AhutToggle(replace.value, { replace.value = it })
                        Spacer(Modifier.width(8.dp))
                        AhutText("覆盖本学期已有课程", palTextBody, 13)
                    }
                    Spacer(Modifier.height(10.dp))
                    AhutButton("确认导入", onClick = {
                        val start = manualSemesterStart.value.takeIf { runCatching { LocalDate.parse(it) }.isSuccess }
                        val courses = preview.value.filter { isValidCourseName(it.name) }
                        val added = vm.applyImportedCourses(courses, term.value, start, metaWeeks.value, metaSlots.value, replace.value)
                        val summary = ImportSummary(
                            totalCourses = courses.size,
                            byTerm = listOf(semester.formatTermLabel(term.value) to courses.size),
                            skipped = 0,
                            failed = emptyList(),
                        )
                        preview.value = emptyList()
                        warnings.value = emptyList()
                        message.value = ""
                        jwProgress.value = "${summary.text}（新增 $added 门）"
                    })
                }
            }
            if (preview.value.isEmpty() && tab.value != ImportTab.JW && jwProgress.value.isNotEmpty()) {
                AhutCard(backdrop) { AhutText(jwProgress.value, palGreen, 12, FontWeight.Bold) }
            }
        }
    }
}

/**
 * 把导入草稿文本（JSON / AI 文本 / 表格）过一遍本地校验：严格读取失败时按容错规则清洗后复校。
 */
private fun importDraftText(
    text: String,
    source: ImportSource,
    base: ImportBaseConfig,
    format: ImportInputFormat?,
    show: (List<JwApi.ImportedCourse>, String?, Int?, List<TimeSlot>?, List<String>) -> Unit,
) {
    val outcome = if (format != null) ImportValidator.parse(text, source, base, format) else ImportValidator.parse(text, source, base)
    val draft = outcome.draft
    if (draft == null) {
        show(emptyList(), null, null, null, listOfNotNull(outcome.userMessage))
    } else {
        show(ImportDrafts.toImportedCourses(draft), draft.semesterStart, draft.totalWeeks, ImportDrafts.toTimeSlots(draft), outcome.warnings)
    }
}

private fun readUriText(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
}.getOrNull()
