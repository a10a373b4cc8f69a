/*
 * Builds the export screen for the selected term's timetable and sends each button to one export
 * channel: a poster image, an ICS file shared from the app cache or saved to a spot the user
 * picks, ICS or plain text or JSON sent to the clipboard or share sheet, and an SDCT1 share code.
 * Every handler writes its outcome into one message state shown in the bottom card, so only the
 * latest action's result is visible. File shares first pass through writeIcs or writeJsonFile,
 * then through a FileProvider URI into a chooser. A course count, recounted per data revision,
 * enables or disables most buttons.
 */
package com.cyrovio.schedule.compose

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.core.data.ShareCode
import kotlinx.coroutines.launch
import java.io.File

/**
 * Shown on the screen as a standing guide, and also appended to the status message after a save
 * through the document picker succeeds.
 */
private const val ICS_IMPORT_GUIDE =
    "导入系统日历的路径：① 点「生成并分享 ICS」，在系统分享面板里选「保存到文件 / 我的文件 / 下载」，把 .ics 存到手机「下载」目录；② 打开系统日历 App（小米日历 / 系统日历 / Google 日历）→ 设置 → 添加账户 / 导入日历 → 选「从文件导入」；③ 在文件选择器里选中刚存下的 .ics 文件 → 完成，课程就会以日历事件出现在系统日历里。想导回本 App 则走「导入课表 → ICS 文件」。"

/**
 * Appended to the status message only after the ICS text is copied to the clipboard.
 */
private const val ICS_TEXT_IMPORT_GUIDE =
    "下一步：把文本粘到记事本另存为 .ics（编码 UTF-8），再按本页「导入系统日历」的三步从文件导入。"

@Composable
fun ExportScheduleScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means there is nothing to report, and the message card further down stays
    // hidden.
    var shareMsg by remember { mutableStateOf("") }

    val selectedTerm = vm.core.semesterStore.selectedTerm()
    // Recompute the filtered count only when the data revision changes.
    val rev = vm.dataRevision
    // The term is read again on every recomposition, but rev is the only key, so the filtered list
    // is only recounted when rev changes. If rev stays the same, the cached number is reused.
    val courseCount = remember(rev) {
        vm.core.courseStore.filterByTerm(vm.core.courseStore.courses(), selectedTerm).size
    }

    // Let the user pick where to save the ICS via the system "create document" picker.
    val saveIcsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/calendar"),
    ) { uri ->
        if (uri != null) {
            // A null uri means the picker was dismissed, so nothing is built or written. The ICS
            // text is built before the coroutine starts, from the data as it stands when the
            // picker returns.
            val ics = vm.buildIcsExport()
            scope.launch {
                val result = runCatching {
                    // openOutputStream may return null. The elvis turns that case into a thrown
                    // error, so runCatching records a failure with that message instead of a
                    // silent success. use closes the stream even when write throws.
                    context.contentResolver.openOutputStream(uri)?.use { out ->
                        out.write(ics.toByteArray(Charsets.UTF_8))
                    } ?: error("无法写入所选位置")
                }
                // If the exception carries no message, the failure text falls back to a fixed
                // phrase.
                shareMsg =
                    if (result.isSuccess) "已保存到你选的位置（一般在手机「下载」目录）。\n\n$ICS_IMPORT_GUIDE"
                    else "保存失败：${result.exceptionOrNull()?.message ?: "未知原因"}"
            }
        }
    }

    // GlassScreen supplies the backdrop that each AhutCard below receives.
    GlassScreen { backdrop ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AhutSectionTitle("导出课表")
            AhutCard(backdrop = backdrop) {
                AhutText("学期：$selectedTerm", color = palTextPrimary, fontSize = 13, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(4.dp))
                AhutText("课程数：$courseCount", color = palTextHelper, fontSize = 12)
                Spacer(modifier = Modifier.height(4.dp))
                AhutText(
                    "导出为标准 ICS 日历，含 X-AHUT 元数据（开学日期 / 作息 / 周次），可再次导入不丢信息。",
                    color = palTextHelper,
                    fontSize = 11,
                )

                Spacer(modifier = Modifier.height(12.dp))
                // Courses are filtered by the selected term again at click time. When
                // multiSchedule has no current schedule, the poster title falls back to a fixed
                // label. The string returned by the exporter becomes the status message.
                AhutButton(
                    text = "生成精美课表长图（分享 / 保存）",
                    onClick = {
                        val courses = vm.core.courseStore.filterByTerm(
                            vm.core.courseStore.courses(), selectedTerm,
                        )
                        val sched = vm.core.multiSchedule.current()
                        val schoolName = sched?.name ?: "我的课表"
                        shareMsg = SchedulePosterExporter.exportAndShare(
                            context, schoolName, selectedTerm, courses,
                        )
                    },
                    enabled = courseCount > 0,
                )

                Spacer(modifier = Modifier.height(8.dp))
                // The file is written to the cache first. A null file, meaning any exception
                // during the write, skips the share sheet and shows a failure message instead.
                AhutButton(
                    text = "生成并分享 ICS",
                    onClick = {
                        val ics = vm.buildIcsExport()
                        val file = writeIcs(context, ics, selectedTerm)
                        shareMsg = if (file != null) shareIcs(context, file) else "写入文件失败"
                    },
                    enabled = courseCount > 0,
                )

                Spacer(modifier = Modifier.height(8.dp))
                // The argument is only the file name suggested in the picker. The actual write
                // happens in saveIcsLauncher's callback once a location is chosen.
                AhutButton(
                    text = "保存 ICS 到文件（自己选位置）",
                    onClick = { saveIcsLauncher.launch("课表.ics") },
                    variant = AhutButtonVariant.Secondary,
                    enabled = courseCount > 0,
                )

                Spacer(modifier = Modifier.height(8.dp))
                AhutText(
                    ICS_IMPORT_GUIDE,
                    color = palTextHelper,
                    fontSize = 11,
                )

                Spacer(modifier = Modifier.height(8.dp))
                // This button has no enabled condition, so it stays clickable when courseCount is
                // 0.
                AhutButton(
                    text = "复制 ICS 文本",
                    onClick = {
                        val ics = vm.buildIcsExport()
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("课表 ICS", ics))
                        shareMsg = "ICS 文本已复制到剪贴板。\n$ICS_TEXT_IMPORT_GUIDE"
                    },
                )

                Spacer(modifier = Modifier.height(8.dp))
                AhutText(
                    "文本分享：把完整课程清单（课程 / 时间 / 地点 / 周次）发给聊天或邮件，对方无需导入即可阅读。",
                    color = palTextHelper,
                    fontSize = 11,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // The text comes from buildTextExport, and shareText's return value, either a
                    // launch notice or an error, becomes the status message.
                    AhutButton(
                        text = "文本分享",
                        onClick = {
                            val text = vm.buildTextExport()
                            shareMsg = shareText(context, text)
                        },
                        enabled = courseCount > 0,
                        overlay = true,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    AhutButton("复制文本", onClick = {
                        val text = vm.buildTextExport()
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("课表文本", text))
                        shareMsg = "课表文本已复制到剪贴板"
                    }, overlay = true)
                }

                Spacer(modifier = Modifier.height(8.dp))
                AhutText(
                    "JSON 分享：导出可再次导入的 JSON（课程 / 作息 / 学期信息），对方用「导入 JSON」即可还原。",
                    color = palTextHelper,
                    fontSize = 11,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // The JSON is exported from multiSchedule's current schedule id rather than
                    // the term-filtered course list. The file name still uses selectedTerm.
                    AhutButton(
                        text = "生成并分享 JSON",
                        onClick = {
                            val json = vm.core.multiSchedule.exportShareJson(vm.core.multiSchedule.currentId())
                            val file = writeJsonFile(context, json, selectedTerm)
                            shareMsg = if (file != null) shareJsonFile(context, file) else "写入文件失败"
                        },
                        enabled = courseCount > 0,
                        overlay = true,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    AhutButton("复制 JSON", onClick = {
                        val json = vm.core.multiSchedule.exportShareJson(vm.core.multiSchedule.currentId())
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("课表 JSON", json))
                        shareMsg = "课表 JSON 已复制到剪贴板"
                    }, overlay = true)
                }

                // ===  分享码（SDCT1） ===
                Spacer(modifier = Modifier.height(8.dp))
                AhutText(
                    "分享码（SDCT1）：生成一段纯文本口令，对方在「导入课表 → SDCT1 口令」粘贴即可还原课程与作息。",
                    color = palTextHelper,
                    fontSize = 11,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Held with remember at this point in the composition, so the code survives
                // recompositions. An empty string means no code has been generated yet.
                var generatedShareCode by remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.Top) {
                    // Encodes only the selected term's courses, all time slots from the course
                    // store, and that term's total weeks. The status message reports how many
                    // courses went into the code.
                    AhutButton("生成分享码", onClick = {
                        val courses = vm.core.courseStore.filterByTerm(vm.core.courseStore.courses(), selectedTerm)
                        val slots = vm.core.courseStore.timeSlots()
                        generatedShareCode = ShareCode.buildSdct1(
                            courses, slots, vm.core.semesterStore.totalWeeks(selectedTerm),
                        )
                        shareMsg = "已生成分享码（${courses.size} 门课程）"
                    }, enabled = courseCount > 0, overlay = true)
                    Spacer(modifier = Modifier.width(8.dp))
                    // Copying is refused until a code exists, because the state starts empty and
                    // only the generate button fills it.
                    AhutButton("复制分享码", onClick = {
                        if (generatedShareCode.isEmpty()) {
                            shareMsg = "请先生成分享码"
                        } else {
                            val clipboard =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("课表分享码", generatedShareCode))
                            shareMsg = "分享码已复制到剪贴板"
                        }
                    }, overlay = true)
                }
                // The preview shows at most 60 lines. The clipboard copy above still carries the
                // full string.
                if (generatedShareCode.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(AhutTokens.surfaceAt(0.55f))
                            .padding(10.dp),
                    ) {
                        AhutText(generatedShareCode, color = palTextPrimary, fontSize = 11, maxLines = 60)
                    }
                }
            }

            // Shown alongside the export card when the selected term has no courses, which is also
            // when the guarded buttons are disabled.
            if (courseCount == 0) {
                AhutCard(backdrop = backdrop) {
                    AhutText("当前学期没有课程", color = palTextSecondary, fontSize = 13)
                }
            }
            // One shared card for every handler's result. Each new action replaces the previous
            // message.
            if (shareMsg.isNotEmpty()) {
                AhutCard(backdrop = backdrop) {
                    AhutText(shareMsg, color = palGreen, fontSize = 12, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Writes the ICS into a shared_schedules folder under the app cache and returns the file, or null
 * on any exception. The result of mkdirs is ignored because it is false when the folder already
 * exists; a real failure appears when writeText throws. Backslash, slash, colon, asterisk,
 * question mark, double quote, angle brackets and pipe become underscores, so term "A/B" gives
 * "AHUT课表-A_B.ics". The same term always maps to the same name, so a new export overwrites the
 * last one.
 */
private fun writeIcs(context: android.content.Context, content: String, term: String): File? {
    return try {
        val dir = File(context.cacheDir, "shared_schedules")
        dir.mkdirs()
        val safe = "AHUT课表-$term".replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val file = File(dir, "$safe.ics")
        file.writeText(content, Charsets.UTF_8)
        file
    } catch (e: Exception) {
        null
    }
}

/**
 * Tells the user that the path shown is a cache copy and will be deleted if the cache is cleared.
 */
private fun icsExportedHint(file: File): String {
    return "应用内路径：${file.absolutePath}（缓存副本，清理缓存会删掉）。\n" +
        "下一步：在分享面板里选「保存到文件 / 我的文件 / 下载」存一份到手机「下载」，再按本页「导入系统日历」的三步加进日历。"
}

/**
 * Turns the cache file into a content URI through the FileProvider whose authority is the package
 * name plus ".fileprovider". getUriForFile throws if the file is outside that provider's
 * configured paths, and the catch turns that into a failure message. The read-grant flag lets the
 * chosen app open the stream. The success text only means the chooser was started, not that
 * sharing finished.
 */
private fun shareIcs(context: android.content.Context, file: File): String {
    return try {
        val uri: Uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/calendar"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "课表 ICS")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享课表 ICS"))
        "已生成 ${file.name} 并调起分享。\n${icsExportedHint(file)}"
    } catch (e: Exception) {
        "分享失败：${e.message}"
    }
}

/**
 * The text travels inline in EXTRA_TEXT with no URI, so no read-permission flag is needed.
 */
private fun shareText(context: android.content.Context, text: String): String {
    return try {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, "课表")
        }
        context.startActivity(Intent.createChooser(intent, "分享课表文本"))
        "已调起系统分享"
    } catch (e: Exception) {
        "分享失败：${e.message}"
    }
}

/**
 * Uses the same folder and name sanitising as writeIcs but with a .json extension. ICS and JSON
 * files for one term therefore sit side by side, and each format overwrites only its own earlier
 * file.
 */
private fun writeJsonFile(context: android.content.Context, content: String, term: String): File? {
    return try {
        val dir = File(context.cacheDir, "shared_schedules")
        dir.mkdirs()
        val safe = "AHUT课表-$term".replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val file = File(dir, "$safe.json")
        file.writeText(content, Charsets.UTF_8)
        file
    } catch (e: Exception) {
        null
    }
}

/**
 * Follows the same FileProvider and grant steps as shareIcs, but its success message carries no
 * path hint.
 */
private fun shareJsonFile(context: android.content.Context, file: File): String {
    return try {
        val uri: Uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "课表 JSON")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享课表 JSON"))
        "已调起系统分享"
    } catch (e: Exception) {
        "分享失败：${e.message}"
    }
}
