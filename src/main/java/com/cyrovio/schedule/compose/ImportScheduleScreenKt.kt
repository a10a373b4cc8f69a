/*
 * Reads a user-picked ICS file on the IO dispatcher, parses it with IcsCodec against the stored
 * time slots, and writes the courses, warnings and semester metadata into Compose state for an
 * import preview. The parsing flag is set before the read and cleared after either branch. A
 * second helper filters out course names that are blank or only short digit runs.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.data.IcsCodec
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.TimeSlot
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读取所选 ICS 文件（IO 线程）并解析，结果写入导入预览状态。 */
internal suspend fun importIcsFile(
    store: CourseStore,
    semester: SemesterStore,
    uri: Uri,
    parsing: MutableState<Boolean>,
    warnings: MutableState<List<String>>,
    preview: MutableState<List<JwApi.ImportedCourse>>,
    message: MutableState<String>,
    context: Context,
    term: MutableState<String>,
    metaStart: MutableState<String?>,
    metaWeeks: MutableState<Int?>,
    metaSlots: MutableState<List<TimeSlot>?>,
    manualSemesterStart: MutableState<String>,
    fileName: MutableState<String>,
) {
    parsing.value = true
    warnings.value = emptyList()
    preview.value = emptyList()
    message.value = ""
    // Both an exception and a null stream from openInputStream produce null here, which leads to
    // the failure message below.
    val text = withContext(Dispatchers.IO) {
        try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val reader = BufferedReader(InputStreamReader(stream, Charset.forName("UTF-8")))
                reader.readText()
            }
        } catch (_: Exception) { null }
    }
    if (text.isNullOrBlank()) {
        message.value = "读取文件失败"
    } else {
        val slots = store.timeSlots()
        val existingStart = semester.semesterStart(term.value)
        // 学期未设置开学日期时，从 ICS 内容推断
        val imported = IcsCodec.parse(text, slots, existingStart ?: IcsCodec.inferSemesterStart(text))
        preview.value = imported.courses
        warnings.value = imported.warnings
        metaStart.value = imported.semesterStart
        metaWeeks.value = imported.totalWeeks
        metaSlots.value = imported.timeSlots
        manualSemesterStart.value = imported.semesterStart.orEmpty()
        // Keeps only the text after the last slash, e.g. "primary:Download/a.ics" becomes "a.ics".
        fileName.value = uri.lastPathSegment?.substringAfterLast('/').orEmpty()
    }
    parsing.value = false
}

/** 课程名是否有效（过滤掉纯数字等非课程名称） */
internal fun isValidCourseName(name: String): Boolean {
    val cleaned = name.replace(Regex("\\s"), "")
    // Whitespace is removed first, so " 1 2 " becomes "12" and is rejected, while "101" and "A1"
    // pass.
    return cleaned.isNotBlank() && !(cleaned.all { it.isDigit() } && cleaned.length <= 2)
}
