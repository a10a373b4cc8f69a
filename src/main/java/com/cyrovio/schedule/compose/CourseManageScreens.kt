package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.planning.ConflictCheckSheet
import com.cyrovio.schedule.compose.planning.rememberConflictCheck
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.domain.WeekParity
import com.cyrovio.schedule.core.domain.planning.Placement
import com.cyrovio.schedule.core.model.Course

/** 课程管理：选中学期的课程列表，新增 / 编辑 / 删除。 */
@Composable
fun CourseManageScreen(vm: AppViewModel) {
    var editing by remember { mutableStateOf<Course?>(null) }
    var adding by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    val courses = remember(vm.dataRevision) {
        vm.repo.coursesForSelectedTerm().sortedWith(compareBy({ it.day }, { it.startSection }))
    }
    if (adding || editing != null) {
        CourseEditor(vm, editing, {
            notice = if (adding) "已添加课程" else "已保存修改"
            adding = false; editing = null; vm.bumpData()
        }, { adding = false; editing = null })
        return
    }
    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            AhutSectionTitle("课程管理（${courses.size}）")
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AhutButton("添加课程", { adding = true; notice = "" }, Modifier.weight(1f), small = true)
                AhutButton("搜索课程", { vm.navigate("search") }, Modifier.weight(1f), AhutButtonVariant.Secondary, small = true)
            }
            if (notice.isNotEmpty()) AhutText(notice, palGreen, 12, FontWeight.Bold, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            if (courses.isEmpty()) EmptyHintCard("暂无课程", "点「添加课程」手动录入，或先导入课表。")
            val slots = remember(vm.dataRevision) { vm.repo.timeSlots() }
            courses.forEach { c ->
                AhutCard(backdrop) {
                    AhutText(c.name, palTextPrimary, 15, FontWeight.Bold)
                    AhutText("周${weekdayLetters.getOrElse(c.day - 1) { "?" }} ${courseTimeText(slots, c)}", palTextHelper, 12)
                    AhutText(listOf(c.teacher, c.position).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { "未填写教师 / 地点" }, palTextHelper, 12)
                    AhutText(vm.repo.courseStore.formatWeeks(c.weeks).ifEmpty { "无周次" }, palTextHelper, 11)
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        AhutText("编辑", palAccent, 12, FontWeight.Medium, Modifier.clickable { editing = c; notice = "" })
                        AhutText("删除", palDanger, 12, FontWeight.Medium, Modifier.clickable {
                            vm.repo.courseStore.deleteCourse(c.id); vm.bumpData(); notice = "已删除课程「${c.name}」"
                        })
                    }
                }
            }
        }
    }
}

/**
 * 课程编辑器（新增时 [course] 为 null）。保存前做冲突检查：有提醒或阻止级冲突时弹出冲突面板，
 * 可仍然保存或改用换课候选的时段。
 */
@Composable
fun CourseEditor(vm: AppViewModel, course: Course?, onSaved: () -> Unit, onCancel: () -> Unit) {
    val store = vm.repo.courseStore
    val sem = vm.repo.semesterStore
    val totalWeeks = remember { sem.totalWeeks() }
    var name by remember { mutableStateOf(course?.name.orEmpty()) }
    var teacher by remember { mutableStateOf(course?.teacher.orEmpty()) }
    var position by remember { mutableStateOf(course?.position.orEmpty()) }
    var day by remember { mutableStateOf(course?.day ?: 1) }
    var startSection by remember { mutableStateOf((course?.startSection ?: 1).toString()) }
    var endSection by remember { mutableStateOf((course?.endSection ?: 2).toString()) }
    var startWeek by remember { mutableStateOf((course?.weeks?.minOrNull() ?: 1).toString()) }
    var endWeek by remember { mutableStateOf((course?.weeks?.maxOrNull() ?: totalWeeks).toString()) }
    var parity by remember { mutableStateOf(course?.weeks?.let { Placement.parityOf(it) } ?: WeekParity.ALL) }
    var remark by remember { mutableStateOf(course?.remark.orEmpty()) }
    var error by remember { mutableStateOf("") }

    val others = remember(vm.dataRevision) { vm.repo.coursesForSelectedTerm().filter { it.id != course?.id } }
    val slots = remember(vm.dataRevision) { vm.repo.timeSlots() }
    val holidays = remember(vm.dataRevision) { vm.repo.holidayStore.entries() }
    val semesterStart = remember(vm.dataRevision) { sem.semesterStart() }
    val save: (Course) -> Unit = { c -> store.saveCourse(c); onSaved() }
    val conflicts = rememberConflictCheck(
        others, store.exams(), holidays, semesterStart, totalWeeks, slots,
        onSaveAnyway = { c, _ -> save(c) },
        onPlacementPicked = { p ->
            day = p.day; startSection = p.startSection.toString(); endSection = p.endSection.toString()
            error = "已换到周${weekdayLetters.getOrElse(p.day - 1) { "?" }} 第${p.startSection}-${p.endSection}节，确认后再保存"
        },
    )

    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            AhutSectionTitle(if (course == null) "添加课程" else "编辑课程")
            AhutCard(backdrop) {
                AhutTextField(name, { name = it }, "如：高等数学", Modifier.fillMaxWidth(), label = "课程名称")
                Spacer(Modifier.height(8.dp))
                AhutTextField(teacher, { teacher = it }, "可不填", Modifier.fillMaxWidth(), label = "教师")
                Spacer(Modifier.height(8.dp))
                AhutTextField(position, { position = it }, "如：博学楼 A101", Modifier.fillMaxWidth(), label = "地点")
                Spacer(Modifier.height(8.dp))
                AhutText("星期", palTextHelper, 12, FontWeight.Medium)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    (1..7).forEach { d -> ActionChip(weekdayLetters[d - 1], day == d) { day = d } }
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                    AhutTextField(startSection, { startSection = it }, "1", Modifier.weight(1f), label = "开始节次", keyboardType = KeyboardType.Number)
                    AhutTextField(endSection, { endSection = it }, "2", Modifier.weight(1f), label = "结束节次", keyboardType = KeyboardType.Number)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                    AhutTextField(startWeek, { startWeek = it }, "1", Modifier.weight(1f), label = "起始周", keyboardType = KeyboardType.Number)
                    AhutTextField(endWeek, { endWeek = it }, "$totalWeeks", Modifier.weight(1f), label = "结束周", keyboardType = KeyboardType.Number)
                }
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    WeekParity.entries.forEach { p -> ActionChip(ScheduleCalendar.parityLabel(p), parity == p) { parity = p } }
                }
                Spacer(Modifier.height(8.dp))
                AhutTextField(remark, { remark = it }, "可不填", Modifier.fillMaxWidth(), label = "备注")
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AhutButton("保存", {
                    val s = startSection.trim().toIntOrNull(); val e = endSection.trim().toIntOrNull()
                    val ws = startWeek.trim().toIntOrNull(); val we = endWeek.trim().toIntOrNull()
                    error = when {
                        name.isBlank() -> "课程名称不能为空"
                        s == null || e == null || s < 1 -> "请填写有效的节次"
                        e < s -> "结束节次不能早于开始节次"
                        ws == null || we == null || ws < 1 -> "请填写有效的周次"
                        ws > we -> "起始周不能晚于结束周"
                        else -> ""
                    }
                    if (error.isEmpty()) {
                        val weeks = (ws!!..we!!).filter { ScheduleCalendar.parityMatches(parity, it) }
                        if (weeks.isEmpty()) { error = "所选周次里没有${ScheduleCalendar.parityLabel(parity)}"; return@AhutButton }
                        val colorIndex = course?.colorIndex ?: store.createCourseColorAssigner(store.courses())(name.trim())
                        val saved = Course(
                            id = course?.id ?: store.generateId(), name = name.trim(), teacher = teacher.trim(),
                            position = position.trim(), day = day, startSection = s!!, endSection = e!!,
                            colorIndex = colorIndex, remark = remark.trim().ifEmpty { null }, weeks = weeks,
                            term = course?.term ?: sem.selectedTerm(), fromAcademicSync = course?.fromAcademicSync ?: false,
                        )
                        if (conflicts.check(saved, Placement(day, s, e, weeks))) save(saved)
                    }
                }, Modifier.weight(1f), small = true)
                AhutButton("取消", onCancel, Modifier.weight(1f), AhutButtonVariant.Secondary, small = true)
            }
            if (error.isNotEmpty()) AhutText(error, palDanger, 12, FontWeight.Bold, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
    }
    ConflictCheckSheet(conflicts, others, slots, store.exams(), holidays, semesterStart, totalWeeks)
}

/** 课程搜索：按课程名、教师或地点的片段查找所有学期的课程，点开看详情。 */
@Composable
fun CourseSearchScreen(vm: AppViewModel) {
    var query by remember { mutableStateOf("") }
    val all = remember(vm.dataRevision) { vm.repo.coursesForSelectedTerm() }
    val q = query.trim()
    val hits = if (q.isEmpty()) emptyList() else all.filter {
        it.name.contains(q, true) || it.teacher.contains(q, true) || it.position.contains(q, true)
    }.distinctBy { listOf(it.name, it.day, it.startSection, it.term) }
    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            AhutSectionTitle("搜索课程")
            AhutTextField(query, { query = it }, "课程名、教师或地点", Modifier.fillMaxWidth().padding(horizontal = 16.dp))
            when {
                q.isEmpty() -> AhutText("输入关键字开始搜索", palTextHelper, 12, modifier = Modifier.padding(16.dp))
                hits.isEmpty() -> EmptyHintCard("没有找到「$q」", "换个关键字试试。")
                else -> AhutText("找到 ${hits.size} 门", palTextHelper, 12, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            }
            hits.forEach { c ->
                AhutCard(backdrop, Modifier.clickable { ScheduleTargets.courseId = c.id; vm.navigate("course-detail") }) {
                    AhutText(c.name, palTextPrimary, 15, FontWeight.Bold)
                    AhutText("周${weekdayLetters.getOrElse(c.day - 1) { "?" }} 第${c.startSection}-${c.endSection}节 · " +
                        listOf(c.teacher, c.position).filter { it.isNotBlank() }.joinToString(" · "), palTextHelper, 12)
                    AhutText("${vm.repo.courseStore.formatWeeks(c.weeks)}${c.term?.let { " · $it" }.orEmpty()}", palTextHelper, 11)
                }
            }
        }
    }
}

/** course-detail 路由：打开 [ScheduleTargets.courseId] 指向的课程（取用后清空），没有时显示课程列表。 */
@Composable
fun CourseDetailRoute(vm: AppViewModel) {
    val id = remember { ScheduleTargets.courseId.also { ScheduleTargets.courseId = null } }
    CourseDetailScreen(vm, id)
}

/** event-edit 路由：把 [ScheduleTargets.eventId] 指向的日程（取用后清空）载入编辑表单。 */
@Composable
fun EventEditRoute(vm: AppViewModel) {
    val id = remember { ScheduleTargets.eventId.also { ScheduleTargets.eventId = null } }
    CustomEventsScreen(vm, id)
}
