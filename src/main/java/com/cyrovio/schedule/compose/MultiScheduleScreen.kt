/*
 * Shows the schedule-management page: it picks a one-pane or two-pane layout, lists folders and
 * schedules with their actions in MultiScheduleList, and shows the chosen schedule and its courses
 * in MultiScheduleDetail. The two panes share the refresh counter, passed to them as rev, and the
 * selectedId state. Each pane caches its manager reads with remember keyed on model.dataRevision
 * and rev. Every mutation must therefore call onChanged, and also bumpData when the schedule in
 * use changes, or the panes keep stale lists. Sharing writes JSON to the cache directory and opens
 * the system chooser, and its status text becomes the on-screen message.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.cyrovio.schedule.core.data.MultiSchedule
import com.kyant.backdrop.Backdrop
import java.io.File
import kotlin.comparisons.compareBy
import kotlin.io.writeText
import kotlin.text.Charsets
import kotlin.text.Regex

/** 多课表管理：窄屏只显示列表，宽屏左右分栏（列表 + 详情）。 */
@Composable
fun MultiScheduleScreen(vm: AppViewModel) {
    // Both panes bump this counter through onChanged, and it reaches them as rev. Their remember
    // blocks recompute only when it or model.dataRevision changes.
    var refresh by remember { mutableStateOf(0) }            // 本页数据变更计数器
    // Only the dual-pane layout uses this. Null lets the detail pane fall back to the schedule in
    // use, then to the first one.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // The value "off" forces one pane and "on" forces two; any other value means auto, decided by
    // width below.
    val layout = vm.core.prefs.dualPaneLayout

    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize()) {
            // BoxWithConstraints supplies maxWidth for auto mode. For example, 720dp wide gives
            // two panes and 400dp gives one.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val dual = when (layout) {
                    "off" -> false
                    "on" -> true
                    else -> maxWidth >= 600.dp  // auto
                }
                if (dual) {
                    // Both panes get weight 1f, so each takes half the width.
                    Row(Modifier.fillMaxSize()) {
                        MultiScheduleList(
                            vm, backdrop,
                            rev = refresh,
                            selectedId = selectedId,
                            onSelect = { selectedId = it },
                            onChanged = { refresh++ },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize(),
                        )
                        MultiScheduleDetail(
                            vm, backdrop,
                            rev = refresh,
                            selectedId = selectedId,
                            onChanged = { refresh++ },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize(),
                        )
                    }
                } else {
                    // In single-pane mode selectedId is null and onSelect does nothing, so the 详情
                    // chip has no effect and is never shown as selected.
                    MultiScheduleList(
                        vm, backdrop,
                        rev = refresh,
                        selectedId = null,
                        onSelect = {},
                        onChanged = { refresh++ },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

/**
 * Builds the scrolling list of folders, grouped schedules and the creation form. Each button calls
 * the manager, then onChanged, then sets msg. Edit state such as inline editors and collapsed
 * groups lives only in this composable's remember slots.
 */
@Composable
private fun MultiScheduleList(
    model: AppViewModel, backdrop: com.kyant.backdrop.Backdrop,
    rev: Int,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val mgr = model.core.multiSchedule
    val ctx = LocalContext.current

    // Holds one status line shown in a card at the bottom; each action overwrites it.
    var msg by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var newFolderName by remember { mutableStateOf("") }
    // Holds folder ids, plus the key "_ungrouped" for schedules with no folder.
    var collapsedFolders by remember { mutableStateOf<Set<String>>(emptySet()) }
    // These ids mark which row has its move or rename editor open. Each holds one id, so opening
    // another row closes the previous one.
    var moveSchedId by remember { mutableStateOf<String?>(null) }
    var renameMetaId by remember { mutableStateOf<String?>(null) }
    var renameMetaText by remember { mutableStateOf("") }
    var renameFolderId by remember { mutableStateOf<String?>(null) }
    var renameFolderText by remember { mutableStateOf("") }

    // These reads are served from cache until model.dataRevision or rev changes, so a manager call
    // must be followed by onChanged to appear here.
    val schedules = remember(model.dataRevision, rev) { mgr.schedules() }
    val folders = remember(model.dataRevision, rev) { mgr.folders() }
    val currentId = remember(model.dataRevision, rev) { mgr.currentId() }

    Column(modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        // Receives onChanged and a callback that writes its text into msg, so its outcomes show in
        // the same status card.
        FriendScheduleShareCard(model, backdrop, onChanged, { msg = it })

        AhutSectionTitle("我的课表（${schedules.size}）")
        // 分组
        if (folders.isNotEmpty()) {
            AhutCard(backdrop) {
                AhutText("分组管理", color = palTextHelper, size = 12, weight = FontWeight.Bold)
                folders.forEach { f ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AhutText(f.name, color = palTextPrimary, size = 13, modifier = Modifier.weight(1f))
                            // Tapping the open folder's chip again closes its editor. Opening an
                            // editor pre-fills the folder's current name.
                            ActionChip("重命名", selected = renameFolderId == f.id) {
                                renameFolderId = if (renameFolderId == f.id) null else f.id
                                renameFolderText = f.name
                            }
                            Spacer(Modifier.width(6.dp))
                            // Calls onChanged after the delete so the folder list and groups
                            // recompute.
                            AhutButton("解散", onClick = {
                                mgr.deleteFolder(f.id)
                                onChanged()
                                msg = "已解散分组「${f.name}」（组内课表保留）"
                            }, variant = AhutButtonVariant.Danger, compact = true)
                        }
                        if (renameFolderId == f.id) {
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                AhutTextField(renameFolderText, { renameFolderText = it }, modifier = Modifier.weight(1f), placeholder = "分组名")
                                Spacer(Modifier.width(8.dp))
                                AhutButton("保存", onClick = {
                                    mgr.renameFolder(f.id, renameFolderText)
                                    renameFolderId = null
                                    onChanged()
                                    msg = "已重命名分组"
                                }, compact = true)
                            }
                        }
                    }
                }
            }
        }

        // 按分组归类课表，未分组的排在最后；点击分组标题可折叠
        val byFolder = schedules.groupBy { it.folderId }
        // Lists folders that have at least one schedule, in the manager's folder order, then null
        // for the ungrouped bucket. For example, with folders A and B, schedules in A and one with
        // no folder, this gives [A, null]. A schedule whose folderId matches no listed folder
        // falls in no group and is not drawn.
        val groups: List<MultiSchedule.Folder?> = folders.filter { byFolder.containsKey(it.id) } + listOf(null)
        groups.forEach { folder ->
            val items = byFolder[folder?.id]
            // The null group is skipped when no schedule lacks a folder.
            if (!items.isNullOrEmpty()) {
                val key = folder?.id ?: "_ungrouped"
                val collapsed = collapsedFolders.contains(key)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            // `collapsed` was read when this row was composed, and the click flips
                            // membership of this group's key.
                            collapsedFolders = if (collapsed) collapsedFolders - key else collapsedFolders + key
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val arrow = if (collapsed) "▸" else "▾"
                    AhutText("$arrow ${folder?.name ?: "未分组"}（${items.size}）", color = palTextPrimary, size = 13, weight = FontWeight.Bold)
                }
                if (!collapsed) {
                    items.forEach { meta ->
                        AhutCard(backdrop) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    AhutText(meta.name, color = palTextPrimary, size = 14, weight = FontWeight.Bold)
                                    // courseCount is called for each row on every recomposition,
                                    // not cached like the lists above.
                                    AhutText(
                                        "${mgr.courseCount(meta.id)} 门课${if (meta.id == currentId) " · 使用中" else ""}",
                                        color = palTextHelper, size = 11,
                                    )
                                }
                                // Hidden for the schedule in use. bumpData advances
                                // model.dataRevision for readers keyed on it, and onChanged
                                // refreshes this page.
                                if (meta.id != currentId) {
                                    AhutButton("切换", onClick = {
                                        mgr.switchTo(meta.id)
                                        model.bumpData()
                                        onChanged()
                                        msg = "已切换到「${meta.name}」"
                                    }, compact = true)
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Marked selected only if this row is the chosen one and its
                                // rename editor is closed.
                                ActionChip("详情", selected = renameMetaId != meta.id && meta.id == selectedId) {
                                    onSelect(meta.id)
                                }
                                ActionChip("重命名", selected = renameMetaId == meta.id) {
                                    renameMetaId = if (renameMetaId == meta.id) null else meta.id
                                    renameMetaText = meta.name
                                }
                                ActionChip("复制") {
                                    // Copies this row's schedule by passing sourceId, and names
                                    // the copy with the suffix " 副本".
                                    mgr.duplicate(meta.name + " 副本", sourceId = meta.id)
                                    onChanged()
                                    msg = "已复制「${meta.name}」"
                                }
                                ActionChip("删除") {
                                    // Read before deleting; bumpData is called only when the
                                    // deleted schedule was the one in use.
                                    val wasCurrent = meta.id == currentId
                                    mgr.delete(meta.id)
                                    if (wasCurrent) model.bumpData()
                                    onChanged()
                                    msg = "已删除「${meta.name}」"
                                }
                                ActionChip("分享") {
                                    // Passes the manager's JSON export to shareScheduleJson, whose
                                    // returned status text becomes msg.
                                    msg = shareScheduleJson(ctx, meta.name, mgr.exportShareJson(meta.id))
                                }
                                // The move option appears only when at least one folder exists.
                                if (folders.isNotEmpty()) {
                                    ActionChip("移动到分组", selected = moveSchedId == meta.id) {
                                        moveSchedId = if (moveSchedId == meta.id) null else meta.id
                                    }
                                }
                            }
                            // The chip of the schedule's current folder is shown selected, and
                            // 移出分组 is shown selected when it has no folder. Any choice closes the
                            // picker.
                            if (moveSchedId == meta.id && folders.isNotEmpty()) {
                                Spacer(Modifier.height(6.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    folders.forEach { f ->
                                        ActionChip(f.name, selected = meta.folderId == f.id) {
                                            mgr.setFolder(meta.id, f.id)
                                            moveSchedId = null
                                            onChanged()
                                            msg = "已移入「${f.name}」"
                                        }
                                    }
                                    ActionChip("移出分组", selected = meta.folderId == null) {
                                        mgr.setFolder(meta.id, null)
                                        moveSchedId = null
                                        onChanged()
                                        msg = "已移出分组"
                                    }
                                }
                            }
                            // Saves renameMetaText as typed, closes the editor and refreshes.
                            if (renameMetaId == meta.id) {
                                Spacer(Modifier.height(6.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    AhutTextField(renameMetaText, { renameMetaText = it }, modifier = Modifier.weight(1f), placeholder = "新名称")
                                    Spacer(Modifier.width(8.dp))
                                    AhutButton("保存", onClick = {
                                        mgr.rename(meta.id, renameMetaText)
                                        renameMetaId = null
                                        onChanged()
                                        msg = "已重命名"
                                    }, compact = true)
                                }
                            }
                        }
                    }
                }
            }
        }

        // 新建区：新建空课表 / 复制当前 / 新建分组
        AhutSectionTitle("新建")
        // Both create buttons read the shared newName field and clear it afterwards.
        AhutCard(backdrop) {
            AhutTextField(newName, { newName = it }, modifier = Modifier.fillMaxWidth(), placeholder = "新课表名称")
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The message uses the name returned by create, which can differ from what was
                // typed, for example when the field is empty.
                AhutButton("新建空课表", onClick = {
                    val meta = mgr.create(newName)
                    newName = ""
                    onChanged()
                    msg = "已新建「${meta.name}」（空课表）"
                }, compact = true)
                // Calling duplicate without sourceId copies the schedule in use; a null result is
                // reported as 复制失败.
                AhutButton("复制当前课表", onClick = {
                    val meta = mgr.duplicate(newName)
                    newName = ""
                    onChanged()
                    msg = meta?.let { "已复制当前课表为「${it.name}」" } ?: "复制失败"
                }, compact = true)
            }
            Spacer(Modifier.height(8.dp))
            AhutText("开启新学期：复用当前作息与周数设置，创建空课程新课表并切换过去。", size = 11, color = palTextHelper)
            Spacer(Modifier.height(6.dp))
            // openNewSemester returns the status text itself, and onChanged reloads the list.
            AhutButton("开启新学期", onClick = {
                msg = model.openNewSemester()
                onChanged()
            })
            Spacer(Modifier.height(12.dp))
            AhutTextField(newFolderName, { newFolderName = it }, modifier = Modifier.fillMaxWidth(), placeholder = "分组名称")
            Spacer(Modifier.height(8.dp))
            // The message shows the name returned by createFolder, not the typed text.
            AhutButton("新建分组", onClick = {
                val folder = mgr.createFolder(newFolderName)
                newFolderName = ""
                onChanged()
                msg = "已新建分组「${folder.name}」"
            })
        }

        // An empty string means no action has run yet, so no card is drawn.
        if (msg.isNotEmpty()) {
            AhutCard(backdrop) { AhutText(msg, color = palGreen, size = 12, weight = FontWeight.Bold) }
        }
    }

}

/** 右侧详情面板：展示选中课表的信息 + 操作（切换/复制/删除）。平板分栏右侧。 */
@Composable
private fun MultiScheduleDetail(
    model: AppViewModel, backdrop: com.kyant.backdrop.Backdrop,
    rev: Int,
    selectedId: String?,
    onChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reads the same manager lists as the list pane, cached on the same keys, so changes made in
    // either pane reach both through rev.
    val mgr = model.core.multiSchedule
    val schedules = remember(model.dataRevision, rev) { mgr.schedules() }
    val folders = remember(model.dataRevision, rev) { mgr.folders() }
    val currentId = remember(model.dataRevision, rev) { mgr.currentId() }
    // The schedule shown is the selected one, else the one in use, else the first. It is null only
    // when there are no schedules. After the selected schedule is deleted, lookup by selectedId
    // fails and the pane falls back the same way.
    val meta = schedules.find { it.id == selectedId } ?: schedules.find { it.id == currentId } ?: schedules.firstOrNull()

    // Keyed on selectedId, so the message is cleared whenever a different schedule is
    // selected.
    var msg by remember(selectedId) { mutableStateOf("") }

    Column(modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        AhutSectionTitle("课表详情")
        if (meta != null) {
            // A null from coursesOf is treated as an empty course list.
            val course = remember(meta.id, rev, model.dataRevision) {
                mgr.coursesOf(meta.id) ?: emptyList()
            }
            val folderName = folders.find { it.id == meta.folderId }?.name
            AhutCard(backdrop) {
                AhutText(meta.name, color = palTextPrimary, size = 16, weight = FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                AhutText("状态：${if (meta.id == currentId) "使用中" else "未启用"}", color = palTextHelper, size = 12)
                AhutText("分组：${folderName ?: "未分组"}", color = palTextHelper, size = 12)
                AhutText("课程：${course.size} 门", color = palTextHelper, size = 12)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These actions mirror the list pane's switch, copy and delete, including
                    // calling bumpData only when the schedule in use changes.
                    if (meta.id != currentId) {
                        AhutButton("切换", onClick = {
                            mgr.switchTo(meta.id)
                            model.bumpData()
                            onChanged()
                            msg = "已切换到「${meta.name}」"
                        }, compact = true)
                    }
                    AhutButton("复制", onClick = {
                        mgr.duplicate(meta.name + " 副本", sourceId = meta.id)
                        onChanged()
                        msg = "已复制「${meta.name}」"
                    }, compact = true)
                    // selectedId does not change after a delete, so msg survives and shows on the
                    // fallback schedule's card.
                    AhutButton("删除", onClick = {
                        val wasCurrent = meta.id == currentId
                        mgr.delete(meta.id)
                        if (wasCurrent) model.bumpData()
                        onChanged()
                        msg = "已删除「${meta.name}」"
                    }, variant = AhutButtonVariant.Danger, compact = true)
                }
                if (msg.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    AhutText(msg, color = palGreen, size = 12, weight = FontWeight.Bold)
                }
            }
            // 课程清单，按星期与起始节次排序
            AhutSectionTitle("课程清单（${course.size}）")
            AhutCard(backdrop) {
                if (course.isEmpty()) {
                    AhutText("该课表暂无课程。", color = palTextHelper, size = 12)
                } else {
                    // Sorts by day, then by start section. For example, (2,3), (1,5), (2,1) become
                    // (1,5), (2,1), (2,3).
                    val sorted = course.sortedWith(compareBy({ it.day }, { it.startSection }))
                    sorted.forEach { c ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                            AhutText(c.name, color = palTextPrimary, size = 13, weight = FontWeight.Bold)
                            val sec = model.repo.courseStore.formatSectionRange(c.startSection, c.endSection)
                            val weeks = weekdayLetters
                            // day is treated as 1-based. A value outside 1..weeks.size shows "?"
                            // instead of throwing.
                            val day = if (c.day - 1 in weeks.indices) weeks[c.day - 1] else "?"
                            // Adds " · position" only when the position is not empty; otherwise
                            // nothing follows the section range.
                            val pos = listOfNotNull(c.position.takeIf { it.isNotEmpty() }).joinToString("") { " · $it" }
                            AhutText("周$day $sec$pos", color = palTextHelper, size = 11)
                        }
                    }
                }
            }
        } else {
            AhutCard(backdrop) {
                // 无课表 → 空状态
                AhutText("暂无课表。", color = palTextHelper, size = 12)
            }
        }
    }
}

/**
 * Returns a status string instead of throwing, so callers can assign it straight to their message.
 */
private fun shareScheduleJson(ctx: Context, name: String, json: String): String {
    return try {
        val dir = File(ctx.cacheDir, "shared_schedules")
        dir.mkdirs()
        // Replaces each of \ / : * ? " < > | with "_", so "A/B" becomes "A_B.json". Two schedules
        // with the same cleaned name write to the same file, and the later one replaces it.
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val file = File(dir, "$safe.json")
        file.writeText(json, Charsets.UTF_8)
        // FileProvider throws IllegalArgumentException if this authority matches no declared
        // provider or the file is outside its configured paths. The catch below turns that into a
        // failure message.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "课表 $name")
            // Lets the receiving app read the content URI without holding storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The success text is returned as soon as the chooser is started, before the user picks a
        // target. Any exception, from writing or launching, becomes "分享失败：" plus its message.
        ctx.startActivity(Intent.createChooser(send, "分享课表"))
        "已调起系统分享"
    } catch (e: Exception) {
        "分享失败：${e.message}"
    }
}
