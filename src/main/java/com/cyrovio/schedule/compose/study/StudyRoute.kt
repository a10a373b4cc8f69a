package com.cyrovio.schedule.compose.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.compose.social.CourseReviewRoute
import com.cyrovio.schedule.compose.social.TeamUpRoute
import com.cyrovio.schedule.core.data.study.AssignmentFilter
import com.cyrovio.schedule.core.data.study.AssignmentSort
import com.cyrovio.schedule.core.data.study.AssignmentTracker
import com.cyrovio.schedule.core.data.study.DiscussionBoard
import com.cyrovio.schedule.core.data.study.DiscussionFilter
import com.cyrovio.schedule.core.data.study.DiscussionPost
import com.cyrovio.schedule.core.data.study.DiscussionSort
import com.cyrovio.schedule.core.data.study.DiscussionThread
import com.cyrovio.schedule.core.data.study.FocusPhase
import com.cyrovio.schedule.core.data.study.FocusSession
import com.cyrovio.schedule.core.data.study.FocusSettings
import com.cyrovio.schedule.core.data.study.FocusTimer
import com.cyrovio.schedule.core.data.study.GoalTracker
import com.cyrovio.schedule.core.data.study.HabitTracker
import com.cyrovio.schedule.core.data.study.MaterialFilter
import com.cyrovio.schedule.core.data.study.MaterialLibrary
import com.cyrovio.schedule.core.data.study.MaterialReadState
import com.cyrovio.schedule.core.data.study.NoteEditor
import com.cyrovio.schedule.core.data.study.StudyAssignment
import com.cyrovio.schedule.core.data.study.StudyExam
import com.cyrovio.schedule.core.data.study.StudyGoal
import com.cyrovio.schedule.core.data.study.StudyHabit
import com.cyrovio.schedule.core.data.study.StudyIdFactory
import com.cyrovio.schedule.core.data.study.StudyMaterial
import com.cyrovio.schedule.core.data.study.StudyNote
import com.cyrovio.schedule.core.data.study.StudyTodo
import com.cyrovio.schedule.core.data.study.TodoPlanner
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * 学习工具的数据：各 core/data/study 引擎都是不可变的，这里持有它们的当前列表（进程内），
 * 每个按钮把引擎返回的新列表写回。[clock] 是页面读的「现在」。
 */
object StudyStore {
    var clock: () -> LocalDateTime = { LocalDateTime.now() }
    var sessions by mutableStateOf(listOf<FocusSession>())
    var focusSettings by mutableStateOf(FocusSettings())
    var goals by mutableStateOf(listOf<StudyGoal>())
    var materials by mutableStateOf(listOf<StudyMaterial>())
    var notes by mutableStateOf(listOf<StudyNote>())
    var todos by mutableStateOf(listOf<StudyTodo>())
    var habits by mutableStateOf(listOf<StudyHabit>())
    var habitCheckIns by mutableStateOf(mapOf<String, Set<LocalDate>>())
    var assignments by mutableStateOf(listOf<StudyAssignment>())
    var exams by mutableStateOf(listOf<StudyExam>())
    var threads by mutableStateOf(listOf<DiscussionThread>())
    val ids = StudyIdFactory("study")
}

/** 学习与社交的路由 id → 标题；"study" 是列出其余各项的入口页。 */
val STUDY_ROUTES: Map<String, String> = linkedMapOf(
    "study" to "学习工具",
    "focus-timer" to "专注计时",
    "goal-tracker" to "学习目标",
    "material-library" to "资料库",
    "note-reader" to "笔记",
    "todo-today" to "今日计划",
    "assignments" to "作业",
    "discussion-board" to "讨论区",
    "course-review" to "课程评价",
    "team-up" to "组队",
)

@Composable
fun StudyRoute(vm: AppViewModel, routeId: String, onBack: () -> Unit) {
    val s = StudyStore
    // 「现在」在按下按钮时读，不取上次重组时的值。
    fun now() = s.clock()
    val ready = StudyUiState.Ready
    when (routeId) {
        "focus-timer" -> FocusTimerRoute(onBack)
        "goal-tracker" -> StudyAddPane(listOf("目标名称", "目标数值（默认10）"), "添加目标", { f ->
            val target = f[1].toDoubleOrNull() ?: 10.0
            when {
                f[0].isBlank() -> "目标名称不能为空"
                target <= 0 -> "目标数值要大于 0"
                else -> {
                    s.goals = s.goals + StudyGoal(s.ids.next(), f[0].trim(), targetValue = target, startDate = now().toLocalDate(), dueDate = now().toLocalDate().plusDays(30))
                    null
                }
            }
        }) { m, _ ->
            var key by rememberSaveable { mutableStateOf("active") }
            GoalTrackerScreen(
                state = if (s.goals.isEmpty()) StudyUiState.Empty else ready, goals = s.goals, now = now(),
                selectedKey = key, onSelectedKeyChange = { key = it },
                onAddProgress = { id, d -> s.goals = GoalTracker(s.goals, now()).addProgress(id, d) },
                onCheckIn = { s.goals = GoalTracker(s.goals, now()).checkIn(it) },
                onArchive = { s.goals = GoalTracker(s.goals, now()).archive(it) },
                onBack = onBack, modifier = m,
            )
        }
        "material-library" -> StudyAddPane(listOf("资料标题", "课程（可空）", "内容或链接（可空）"), "添加资料", { f ->
            if (f[0].isBlank()) "资料标题不能为空" else {
                s.materials = s.materials + StudyMaterial(s.ids.next(), f[0].trim(), courseName = f[1].trim(), body = f[2].trim(), addedAt = now(), updatedAt = now())
                null
            }
        }) { m, _ ->
            var filter by remember { mutableStateOf(MaterialFilter()) }
            var query by rememberSaveable { mutableStateOf("") }
            val lib = MaterialLibrary(s.materials)
            MaterialLibraryScreen(
                state = if (s.materials.isEmpty()) StudyUiState.Empty else ready, materials = s.materials, filter = filter, query = query,
                onQueryChange = { query = it }, onFilterChange = { filter = it },
                // 打开即开始阅读。
                onOpen = { id -> if (lib.byId(id)?.readState == MaterialReadState.UNREAD) s.materials = lib.setReadState(id, MaterialReadState.READING) },
                onToggleFavorite = { s.materials = lib.toggleFavorite(it) },
                onToggleRead = { id ->
                    s.materials = lib.setReadState(id, if (lib.byId(id)?.readState == MaterialReadState.READ) MaterialReadState.UNREAD else MaterialReadState.READ)
                },
                onAddTag = { id, tag -> s.materials = lib.addTag(id, tag) },
                onRemoveTag = { id, tag -> s.materials = lib.removeTag(id, tag) },
                onBack = onBack, modifier = m,
            )
        }
        "note-reader" -> StudyAddPane(listOf("笔记标题", "正文（#开头的行成为小节）"), "添加笔记", { f ->
            if (f[0].isBlank()) "笔记标题不能为空" else {
                val note = StudyNote(s.ids.next(), f[0].trim(), createdAt = now(), updatedAt = now())
                s.notes = if (f[1].isBlank()) s.notes + note else NoteEditor(s.notes + note).autoOutline(note.id, f[1])
                null
            }
        }) { m, _ ->
            var selected by rememberSaveable { mutableStateOf<String?>(null) }
            var query by rememberSaveable { mutableStateOf("") }
            val editor = NoteEditor(s.notes)
            val current = selected?.let { editor.byId(it) }
            NoteReaderScreen(
                state = if (s.notes.isEmpty()) StudyUiState.Empty else ready, notes = s.notes, selectedNoteId = selected, query = query,
                linkedMaterials = s.materials.filter { current != null && it.id in current.linkedMaterialIds },
                onQueryChange = { query = it }, onSelectNote = { selected = it }, onSelectSection = {},
                onToggleSection = { n, sec -> s.notes = editor.toggleSection(n, sec) },
                onToggleFavorite = { s.notes = editor.toggleFavorite(it) },
                onOpenMaterial = { vm.navigate("material-library") },
                onExport = { id -> shareText(vm, editor.exportNote(id)) },
                onBack = onBack, modifier = m,
            )
        }
        "todo-today" -> StudyAddPane(listOf("今天要做的事", "预计分钟（默认30）"), "添加待办", { f ->
            val minutes = f[1].toIntOrNull() ?: 30
            when {
                f[0].isBlank() -> "待办内容不能为空"
                minutes <= 0 -> "预计分钟要大于 0"
                else -> {
                    s.todos = s.todos + StudyTodo(s.ids.next(), f[0].trim(), dueAt = now().toLocalDate().atTime(LocalTime.of(23, 59)), estimateMinutes = minutes, createdAt = now())
                    null
                }
            }
        }) { m, _ ->
            var capacity by rememberSaveable { mutableStateOf(180) }
            val planner = TodoPlanner(s.todos, now())
            val plan = planner.planFor(now().toLocalDate(), capacity, s.assignments, s.exams)
            val habits = HabitTracker(s.habits, s.habitCheckIns, now())
            TodoTodayScreen(
                state = if (plan.scheduled.isEmpty() && plan.overflow.isEmpty() && s.habits.isEmpty()) StudyUiState.Empty else ready,
                plan = plan, habits = s.habits, habitStreaks = s.habits.associate { it.id to habits.streak(it.id) }, now = now(),
                capacityMinutes = capacity, onCapacityChange = { capacity = it },
                onToggleTask = { taskId ->
                    (plan.scheduled + plan.overflow).firstOrNull { it.id == taskId }?.let { t ->
                        if (s.todos.any { it.id == t.sourceRefId }) s.todos = TodoPlanner(s.todos, now()).toggleDone(t.sourceRefId)
                    }
                },
                onToggleHabit = { id ->
                    s.habitCheckIns = if (now().toLocalDate() in habits.checkInsOf(id)) habits.undoCheckIn(id) else habits.checkIn(id)
                },
                onOpenAssignment = { vm.navigate("assignments") }, onOpenExam = { vm.navigate("exam") },
                onBack = onBack, modifier = m,
            )
        }
        "assignments" -> AssignmentsRoute(onBack)
        "discussion-board" -> StudyAddPane(listOf("主题标题", "主楼内容", "课程（可空）"), "发起讨论", { f ->
            when {
                f[0].isBlank() -> "主题标题不能为空"
                f[1].isBlank() -> "内容不能为空"
                else -> {
                    val id = s.ids.next()
                    s.threads = s.threads + DiscussionThread(
                        id, f[0].trim(), "我", now(), courseName = f[2].trim(),
                        posts = listOf(DiscussionPost("$id-main", id, "我", f[1].trim(), now())), lastReadAt = now(),
                    )
                    null
                }
            }
        }) { m, _ ->
            var sort by rememberSaveable { mutableStateOf(DiscussionSort.HOT) }
            var filter by remember { mutableStateOf(DiscussionFilter()) }
            var query by rememberSaveable { mutableStateOf("") }
            var expanded by rememberSaveable { mutableStateOf<String?>(null) }
            fun board() = DiscussionBoard(s.threads, now())
            DiscussionBoardScreen(
                state = if (s.threads.isEmpty()) StudyUiState.Empty else ready, threads = s.threads, sort = sort, filter = filter,
                query = query, expandedId = expanded, now = now(),
                onQueryChange = { query = it }, onSortChange = { sort = it }, onFilterChange = { filter = it },
                onExpand = { expanded = it }, onLike = { t, p -> s.threads = board().like(t, p) },
                onPinPost = { t, p -> s.threads = board().pinPost(t, p, board().byId(t)?.posts?.firstOrNull { it.id == p }?.pinned != true) },
                onMarkRead = { s.threads = board().markRead(it) },
                onReply = { t, body, to -> s.threads = DiscussionBoard(board().reply(t, "我", body, to, postId = "$t-${s.ids.next()}"), now()).markRead(t) },
                onToggleFavorite = { s.threads = board().toggleFavorite(it) },
                onBack = onBack, modifier = m,
            )
        }
        "course-review" -> CourseReviewRoute(s.clock, onBack)
        "team-up" -> TeamUpRoute(s.clock, onBack)
        else -> StudyPage(title = "学习工具", subtitle = "专注、目标、资料、笔记、计划与讨论", onBack = onBack) {
            StudySectionCard {
                STUDY_ROUTES.filterKeys { it != "study" }.entries.forEachIndexed { i, (id, title) ->
                    if (i > 0) StudyThinDivider()
                    StudyListRow(title = title, onClick = { vm.navigate(id) })
                }
            }
        }
    }
}

/** 专注计时：开始 / 暂停 / 跳过 / 结束并记录，每秒走一格；专注走完自动记为完成。 */
@Composable
private fun FocusTimerRoute(onBack: () -> Unit) {
    val s = StudyStore
    var phase by rememberSaveable { mutableStateOf(FocusPhase.IDLE) }
    var remaining by rememberSaveable { mutableStateOf(0) }
    var running by rememberSaveable { mutableStateOf(false) }
    var activeId by rememberSaveable { mutableStateOf<String?>(null) }
    var subject by rememberSaveable { mutableStateOf("") }
    val timer = FocusTimer(s.sessions, s.clock(), s.focusSettings)
    fun finish(completed: Boolean) {
        activeId?.let { s.sessions = FocusTimer(s.sessions, s.clock(), s.focusSettings).endSession(it, completed = completed) }
        activeId = null
        val next = timer.nextPhase(phase, FocusTimer(s.sessions, s.clock(), s.focusSettings).completedToday())
        phase = next
        remaining = timer.phaseMinutes(next) * 60
        running = false
    }
    LaunchedEffect(running) {
        while (running && remaining > 0) {
            delay(1000)
            remaining -= 1
        }
        if (running && remaining <= 0) finish(completed = true)
    }
    FocusTimerScreen(
        state = StudyUiState.Ready, sessions = s.sessions, settings = s.focusSettings, now = s.clock(),
        phase = phase, remainingSeconds = remaining, running = running,
        onStart = {
            if (phase == FocusPhase.IDLE) { phase = FocusPhase.FOCUS; remaining = timer.phaseMinutes(FocusPhase.FOCUS) * 60 }
            if (phase == FocusPhase.FOCUS && activeId == null) {
                val id = s.ids.next()
                s.sessions = FocusTimer(s.sessions, s.clock(), s.focusSettings).startSession(id, subject = subject)
                activeId = id
            }
            running = true
        },
        onPause = { running = false },
        onSkip = { finish(completed = false) },
        onStop = { if (activeId != null) finish(completed = false) else running = false },
        onSubjectChange = { subject = it },
        onRecordInterruption = { reason -> activeId?.let { s.sessions = FocusTimer(s.sessions, s.clock(), s.focusSettings).recordInterruption(it, reason) } },
        onOpenSettings = {
            // 设置：在 25 / 50 分钟番茄之间切换。
            s.focusSettings = s.focusSettings.copy(focusMinutes = if (s.focusSettings.focusMinutes == 25) 50 else 25)
        },
        onBack = onBack,
    )
}

/** 作业：列表与详情。 */
@Composable
private fun AssignmentsRoute(onBack: () -> Unit) {
    val s = StudyStore
    fun now() = s.clock()
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    fun tracker() = AssignmentTracker(s.assignments, now())
    val id = open
    if (id == null) {
        StudyAddPane(listOf("作业标题", "课程", "几天后截止（默认3）"), "添加作业", { f ->
            val days = f[2].toLongOrNull() ?: 3
            when {
                f[0].isBlank() -> "作业标题不能为空"
                days < 0 -> "截止天数不能为负"
                else -> {
                    s.assignments = s.assignments + StudyAssignment(
                        id = s.ids.next(), title = f[0].trim(), courseName = f[1].trim(),
                        dueAt = now().toLocalDate().plusDays(days).atTime(LocalTime.of(23, 59)), createdAt = now(), updatedAt = now(),
                    )
                    null
                }
            }
        }) { m, _ ->
            var sort by rememberSaveable { mutableStateOf(AssignmentSort.entries.first()) }
            var filter by remember { mutableStateOf(AssignmentFilter()) }
            var selection by remember { mutableStateOf(setOf<String>()) }
            AssignmentCenterScreen(
                state = if (s.assignments.isEmpty()) StudyUiState.Empty else StudyUiState.Ready, assignments = s.assignments, now = now(),
                sort = sort, filter = filter, selection = selection,
                onSortChange = { sort = it }, onFilterChange = { filter = it }, onSelectionChange = { selection = it },
                onOpenDetail = { open = it },
                onStart = { s.assignments = tracker().start(it) }, onSubmit = { s.assignments = tracker().submit(it) },
                onBatchStart = { s.assignments = tracker().batchStart(it); selection = emptySet() },
                onBatchSubmit = { s.assignments = tracker().batchSubmit(it); selection = emptySet() },
                onBatchPostpone = { ids -> s.assignments = tracker().batchPostpone(ids, now().toLocalDate().plusDays(1).atTime(LocalTime.of(23, 59))); selection = emptySet() },
                onBatchDelete = { s.assignments = tracker().batchRemove(it); selection = emptySet() },
                onBack = onBack, modifier = m,
            )
        }
    } else {
        AssignmentDetailScreen(
            state = StudyUiState.Ready, assignment = tracker().byId(id), now = now(),
            reminders = (tracker().pendingReminders() + tracker().overdueReminders()).filter { it.assignmentId == id },
            relatedMaterials = s.materials.filter { m -> tracker().byId(id)?.links?.contains(m.id) == true },
            onBack = { open = null },
            onStatusChange = { a, to -> s.assignments = tracker().changeStatus(a, to) },
            onStepToggle = { a, step -> s.assignments = tracker().toggleStep(a, step) },
            onAddStep = { a, label -> s.assignments = tracker().addStep(a, label) },
            onRemoveStep = { a, step -> s.assignments = tracker().update(a) { it.copy(steps = it.steps.filterNot { st -> st.id == step }) } },
            onProgressChange = { a, p -> s.assignments = tracker().setProgress(a, p) },
            onGrade = { a, score, fb -> s.assignments = tracker().grade(a, score, fb) },
            onPostpone = { a, due -> s.assignments = tracker().postpone(a, due) },
            onOpenMaterial = {},
        )
    }
}

/**
 * 新建条目的输入行（各学习页本身只管已有条目）：几个输入框 + 一个按钮；[onAdd] 返回拒绝原因，
 * null 表示已添加。下面是页面本身，[page] 还拿到这个按钮的动作（页面自带的「写评价」之类按钮用它）。
 */
@Composable
fun StudyAddPane(
    placeholders: List<String>,
    actionLabel: String,
    onAdd: (List<String>) -> String?,
    page: @Composable (Modifier, () -> Unit) -> Unit,
) {
    var values by remember { mutableStateOf(List(placeholders.size) { "" }) }
    var message by remember { mutableStateOf<String?>(null) }
    val add = {
        message = onAdd(values)
        if (message == null) values = List(placeholders.size) { "" }
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp)) {
            placeholders.forEachIndexed { i, p ->
                StudyInlineField(
                    value = values[i], onValueChange = { v -> values = values.toMutableList().also { it[i] = v } },
                    placeholder = p, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                StudyActionButton(actionLabel, add, primary = true)
                Spacer(Modifier.width(10.dp))
                message?.let { StudyCaption(it) }
            }
        }
        page(Modifier.weight(1f), add)
    }
}

private fun shareText(vm: AppViewModel, text: String) {
    val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, text)
    vm.getApplication<android.app.Application>().startActivity(
        android.content.Intent.createChooser(send, "导出笔记").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
