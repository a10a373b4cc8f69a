/*
 * Renders a scrollable settings screen for holiday and make-up-class arrangements: a term and
 * today-status header, a month calendar, an editor for the tapped day, an impact preview and a
 * list of all arrangements. Data flows one way. Entries, manual entries, courses and term data are
 * read from vm.repo inside remember blocks keyed on vm.dataRevision, and every store write (upsert
 * or remove) is followed by vm.bumpData(). Edits are staged: tapping a day loads its entry into
 * local draft state, 「预览影响」 builds a pending HolidayEntry and lists the courses it touches via
 * coursesOn, and only 「确认保存」 writes it. The calendar and the store are matched on the ISO
 * yyyy-MM-dd strings that LocalDate.toString() produces.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.core.data.BuiltinHolidays
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.Course
import java.time.LocalDate
import java.time.YearMonth

/**
 * These colour getters read AhutTokens on every call instead of caching a value.
 */
private fun getTextPrimary(): Color = AhutTokens.textPrimary

private fun getTextHelper(): Color = AhutTokens.textHelper

private fun getAccent(): Color = AhutTokens.primary

/**
 * 调休安排（节假日）设置页
 *
 * 顶部：选中学期、开学日期，以及今天的教学周 / 调休状态。
 * 中部：月份日历，点击任一日期进入该日的编辑面板。
 * 底部：全部安排列表；「预览影响」先展示影响卡片，确认后才保存。
 *
 * vm.dataRevision 变化时重新读取 repo 内的安排。
 */
@Composable
fun HolidaySettingsScreen(vm: AppViewModel) {
    // The remembered reads below re-run only when dataRevision changes, so a store write appears
    // on screen only once that value has moved.
    val store = vm.repo.holidayStore
    val semesterStore = vm.repo.semesterStore
    val dataRevision = vm.dataRevision

    // ———— UI 状态 ————
    var selectedMonth by remember { mutableStateOf(YearMonth.now()) }
    // Null means no day is chosen. The editor panel and its buttons are composed only while this
    // is set.
    var selectedDate by remember { mutableStateOf<LocalDate?>(null) }
    // The draft for the selected day. It is filled from the existing entry on tap and reaches the
    // store only after the preview is confirmed.
    var selectedType by remember { mutableStateOf(HolidayStore.Type.HOLIDAY) }
    var editName by remember { mutableStateOf("") }
    var editSourceDate by remember { mutableStateOf("") }
    // An empty string hides the message line. Its colour rule is applied where the line is drawn.
    var statusText by remember { mutableStateOf("") }

    // 「影响预览」卡片状态：当用户点击「预览影响」按钮计算后，在此处展示
    var pendingEntry by remember { mutableStateOf<HolidayStore.HolidayEntry?>(null) }

    // ———— 数据 ————
    val entries = remember(dataRevision) { store.entries() }
    // The list header derives the automatic count from these two lists: for example, 30 entries of
    // which 4 are manual gives 「自动 26 条 + 手动 4 条」. manualDates turns the manual list into a set of
    // date strings, so delete checks and the 「（自动）」 tag become set lookups.
    val manualEntries = remember(dataRevision) { store.manualEntries() }
    val manualDates = remember(manualEntries) { manualEntries.map { it.date }.toSet() }
    // Keyed by each entry's date string. If two entries share a date, associateBy keeps the last
    // one.
    val entryMap = remember(entries) { entries.associateBy { it.date } }
    // The courses of the selected term, used only by the impact preview.
    val courses = remember(dataRevision) { vm.repo.coursesForSelectedTerm() }
    val semesterStart = remember(dataRevision) { semesterStore.semesterStart() }
    val currentTermStartYear = remember(dataRevision) { semesterStore.selectedTerm() }
    val today = LocalDate.now()
    // A null result means teachingWeek placed today outside the term, given the start date and
    // total week count. That null drives the third branch of the status text.
    val todayWeek = remember(dataRevision) {
        store.teachingWeek(today, semesterStart, semesterStore.totalWeeks())
    }
    val todayEntry = remember(dataRevision) { store.entryFor(today) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ———— 学期 + 今日状态面板 ————
        BasicText(
            "选中学期：${semesterStore.formatTermLabel(currentTermStartYear)}（$currentTermStartYear）",
            style = TextStyle(color = getTextPrimary(), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        )
        Spacer(Modifier.height(4.dp))
        BasicText(
            "开学日期：${semesterStart ?: "未设置（请先在「学期设置」填写）"}",
            style = TextStyle(color = getTextHelper(), fontSize = 12.sp)
        )
        Spacer(Modifier.height(4.dp))
        // 今日调休 / 节假日状态
        val todayStatusText = when {
            // Order matters here. A make-up day shows its source date, any other entry shows its
            // type label, and only days with no entry fall through to the teaching-week check. The
            // first branch can read todayEntry directly because the == test fails whenever
            // todayEntry is null.
            todayEntry?.type == HolidayStore.Type.MAKEUP_CLASS -> {
                // A make-up entry without a source date shows "?" in place of the date.
                val src = todayEntry.sourceDate ?: "?"
                "今天：调休上课（按 $src 的课表）"
            }
            todayEntry != null -> "今天：${todayEntry.type.label}"
            todayWeek == null -> "今天：不在教学周内（学期外）"
            else -> "今天算第 $todayWeek 教学周"
        }
        BasicText(
            text = todayStatusText,
            style = TextStyle(
                color = getAccent(),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(Modifier.height(10.dp))

        // ———— 内置官方安排说明（只读）————
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(AhutTokens.primary.copy(alpha = 0.08f))
                .padding(14.dp)
        ) {
            Column {
                BasicText(
                    "法定节假日与调休已自动生效",
                    style = TextStyle(
                        color = AhutTokens.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(Modifier.height(4.dp))
                BasicText(
                    "已内置 ${BuiltinHolidays.getCoveredYears()
                        .joinToString("、")} 年的法定放假与调休安排，课表会自动避让假期并在调休日补上对应课程。" +
                        "下方日历中的「假 / 补」标记即为自动数据；学校临时调课可在下面手动补充。",
                    style = TextStyle(color = getTextHelper(), fontSize = 11.5.sp)
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // ———— 日程日历 ————
        run {
            // Changing month also clears the selected day, so the editor hides whenever the shown
            // month changes. These lambdas are remembered without keys but still see the current
            // month, because the delegated var reads through its MutableState at call time.
            val onPrevMonth = remember { {
                selectedMonth = selectedMonth.minusMonths(1)
                selectedDate = null
            } }
            val onNextMonth = remember { {
                selectedMonth = selectedMonth.plusMonths(1)
                selectedDate = null
            } }
            MonthHeader(
                month = selectedMonth,
                onPrev = onPrevMonth,
                onNext = onNextMonth
            )
            Spacer(Modifier.height(6.dp))
            // 选中某天，并把已有安排带入编辑面板
            val onDayClick = remember(entryMap) {
                { day: LocalDate ->
                    val existing = entryMap[day.toString()]
                    // Copies the tapped day's existing entry into the draft, or resets it to
                    // HOLIDAY with an empty name and source date when the day has no entry. The
                    // lambda is re-created when entryMap changes, so it looks days up in the
                    // current map. It clears the status line but leaves any open preview card in
                    // place.
                    selectedDate = day
                    selectedType = existing?.type ?: HolidayStore.Type.HOLIDAY
                    editName = existing?.name ?: ""
                    editSourceDate = existing?.sourceDate ?: ""
                    statusText = ""
                }
            }
            MonthCalendar(
                month = selectedMonth,
                today = today,
                byDate = entryMap,
                selected = selectedDate,
                onSelect = onDayClick
            )
        }
        Spacer(Modifier.height(6.dp))

        // 图例
        Row(
            modifier = Modifier.padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // These colours match the markers DayCell draws: palDanger for non-make-up entries and
            // the accent for make-up days.
            LegendDot(palDanger, "放假不上课")
            LegendDot(getAccent(), "调休上课")
            LegendDot(getTextHelper().copy(alpha = 0.35f), "无安排")
        }

        // ———— 选中日期编辑面板 ————
        if (selectedDate != null) {
            Spacer(Modifier.height(14.dp))
            // selectedDate is a delegated var, so Kotlin cannot smart-cast it after the null
            // check, and each use needs !!. pad2 zero-pads month and day to give a yyyy-MM-dd
            // heading.
            BasicText(
                "编辑 ${selectedDate!!.year}-${selectedDate!!.monthValue.pad2()}-${selectedDate!!.dayOfMonth.pad2()}",
                style = TextStyle(
                    color = getTextPrimary(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(Modifier.height(6.dp))
            // 类型选择
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Draws one chip per HolidayStore.Type constant, in declaration order. Each
                // onClick is remembered per type, so every chip keeps a stable lambda.
                HolidayStore.Type.entries.forEach { t ->
                    ActionChip(
                        label = t.label,
                        active = selectedType == t,
                        onClick = remember(t) { { selectedType = t } }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // The name is trimmed only when the preview entry is built, not while the user types.
            AhutTextField(
                value = editName,
                onValueChange = remember { { s: String -> editName = s } },
                placeholder = "如：国庆节 / 校运动会",
                label = "名称",
                modifier = Modifier.fillMaxWidth()
            )
            // 仅调休需要填原课表日期
            if (selectedType == HolidayStore.Type.MAKEUP_CLASS) {
                // This field appears only for MAKEUP_CLASS. Text typed here stays in
                // editSourceDate after switching type, but it is dropped from the entry whenever
                // the type is not MAKEUP_CLASS.
                Spacer(Modifier.height(8.dp))
                AhutTextField(
                    value = editSourceDate,
                    onValueChange = remember { { s: String -> editSourceDate = s } },
                    placeholder = "如 2026-10-07",
                    label = "原课程日期 YYYY-MM-DD（补哪天的课）",
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Spacer(Modifier.height(10.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 「预览影响」按钮——不直接保存，先把影响卡片顶出来
                val onPreviewBtn = remember { {
                    // Builds the entry from the current draft without touching the store.
                    // sourceDate is kept only for MAKEUP_CLASS, and a blank value such as "  "
                    // becomes null, which the preview shows as "?". Pressing the button again
                    // replaces the pending entry.
                    val selStr = selectedDate?.toString()
                    if (selStr != null) {
                        val entry = HolidayStore.HolidayEntry(
                            date = selStr,
                            name = editName.trim(),
                            type = selectedType,
                            sourceDate = if (selectedType == HolidayStore.Type.MAKEUP_CLASS) {
                                editSourceDate.trim().takeIf { it.isNotBlank() }
                            } else null
                        )
                        pendingEntry = entry
                        statusText = ""
                    }
                } }
                AhutButton(
                    "预览影响",
                    onClick = onPreviewBtn,
                    compact = true
                )
                // 只有手动安排可以删除
                val onDeleteBtn = remember(entryMap, manualDates, store, vm) { {
                    // Manual dates are checked first: a manual date is removed and the preview
                    // cleared. A date with only a built-in entry just gets a message, and a date
                    // with no entry does nothing, not even a status change. The lambda is keyed on
                    // entryMap and manualDates, so both checks use the latest data.
                    val key = selectedDate?.toString()
                    if (key != null) {
                        if (key in manualDates) {
                            store.remove(key)
                            vm.bumpData()
                            pendingEntry = null
                            statusText = "已删除"
                        } else if (entryMap.containsKey(key)) {
                            statusText = "内置安排不能删除"
                        }
                    }
                } }
                AhutButton(
                    "删除该日",
                    onClick = onDeleteBtn,
                    variant = AhutButtonVariant.Danger,
                    compact = true
                )
            }
        } else {
            Spacer(Modifier.height(10.dp))
            BasicText(
                "点击日历中的某一天开始设置",
                style = TextStyle(color = getTextHelper(), fontSize = 12.sp)
            )
        }

        // 提示
        if (statusText.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // The colour is chosen from the text itself. Any message containing 「失败」 or 「有效」 is
            // drawn in palDanger, for example the fallback 「保存失败」, while 「已保存」, 「已删除」 and 「已取消」
            // use the helper colour. An exception message from upsert is matched by the same rule.
            BasicText(
                statusText,
                style = TextStyle(
                    color = if (statusText.contains("失败") || statusText.contains("有效")) {
                        palDanger
                    } else getTextHelper(),
                    fontSize = 12.sp
                )
            )
        }

        // ———— 影响预览卡片（点击「预览影响」后出现）————
        val pending = pendingEntry
        // pendingEntry was copied into the local val pending because a delegated var cannot be
        // smart-cast.
        if (pending != null) {
            // Lists the courses the entry affects. For a make-up day these are the courses of its
            // source date, whose timetable is followed. For other types they are the courses of
            // the entry's own date, which are dropped. If parseDate returns null, the list is
            // empty and the card reports 0 courses.
            val impactedDate = if (pending.type == HolidayStore.Type.MAKEUP_CLASS) {
                SemesterStore.parseDate(pending.sourceDate)
            } else SemesterStore.parseDate(pending.date)
            val impacted = impactedDate?.let {
                coursesOn(semesterStore, semesterStart, courses, it)
            } ?: emptyList()
            Spacer(Modifier.height(14.dp))
            val selectedDateStr = pending.date
            // The title adds 「 · name」 only when the name is not blank.
            BasicText(
                "影响预览 · $selectedDateStr${pending.name.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}",
                style = TextStyle(
                    color = getTextPrimary(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(AhutTokens.surfaceAt(0.55f))
                    .padding(14.dp)
            ) {
                Column {
                    val typeText = if (pending.type == HolidayStore.Type.MAKEUP_CLASS) {
                        "补课：该日按 ${pending.sourceDate ?: "?"} 的课表上课"
                    } else {
                        "停课：该日不上课（周课表该列与今日页将按放假处理）"
                    }
                    BasicText(
                        typeText,
                        style = TextStyle(
                            color = getAccent(),
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(Modifier.height(4.dp))
                    BasicText(
                        "涉及课程 ${impacted.size} 门",
                        style = TextStyle(color = getTextHelper(), fontSize = 11.5.sp)
                    )
                    if (impacted.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        // Each course shows its section range and, only when position is not
                        // blank, its location, for example 「第3-4节」 followed by the position.
                        impacted.forEach { c ->
                            BasicText(
                                "· ${c.name}（第${c.startSection}-${c.endSection}节${if (c.position.isNotBlank()) " ${c.position}" else ""}）",
                                style = TextStyle(color = getTextPrimary(), fontSize = 11.5.sp)
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Keyed on pending, so the button saves whichever entry is currently
                        // previewed. If upsert throws IllegalArgumentException, its message is
                        // shown, or 「保存失败」 when it has none. The card then stays open so the user
                        // can edit, preview again or cancel. Other exception types are not caught
                        // here.
                        val onCommitBtn = remember(store, pending, vm) { {
                            try {
                                store.upsert(pending)
                                // Runs only after upsert returns, so a failed save never calls
                                // bumpData.
                                vm.bumpData()
                                pendingEntry = null
                                statusText = "已保存"
                            } catch (e: IllegalArgumentException) {
                                statusText = e.message ?: "保存失败"
                            }
                        } }
                        AhutButton("确认保存", onClick = onCommitBtn, compact = true)
                        // Cancel discards only the pending entry. The draft fields and the
                        // selected day are kept.
                        val onCancelBtn = remember { {
                            pendingEntry = null
                            statusText = "已取消"
                        } }
                        AhutButton("取消", onClick = onCancelBtn, variant = AhutButtonVariant.Secondary, compact = true)
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        // ———— 安排列表 ————
        BasicText(
            "全部安排（自动 ${entries.size - manualEntries.size} 条 + 手动 ${manualEntries.size} 条）",
            style = TextStyle(
                color = getTextPrimary(),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(Modifier.height(6.dp))
        // This tests entries rather than manualEntries, so the empty text appears only when there
        // are no built-in entries either.
        if (entries.isEmpty()) {
            BasicText(
                "暂无节假日或调休安排",
                style = TextStyle(color = getTextHelper(), fontSize = 12.sp)
            )
        } else {
            // Rows follow the order entries() returns. Entries whose date is not in manualDates
            // get the 「（自动）」 suffix and no delete link.
            entries.forEach { e ->
                val isManual = e.date in manualDates
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Uses the same colour rule as DayCell: the accent for make-up days and
                    // palDanger for every other type.
                    val tone = if (e.type == HolidayStore.Type.MAKEUP_CLASS) getAccent() else palDanger
                    Box(
                        Modifier
                            .width(8.dp)
                            .height(8.dp)
                            .clip(RoundedCornerShape(50))
                            .background(tone)
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        BasicText(
                            text = "${e.date}${e.name.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}${if (isManual) "" else "（自动）"}",
                            style = TextStyle(
                                color = getTextPrimary(),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        )
                        BasicText(
                            text = if (e.type == HolidayStore.Type.MAKEUP_CLASS) {
                                "调休上课（按 ${e.sourceDate ?: "?"} 课表）"
                            } else e.type.label,
                            style = TextStyle(color = getTextHelper(), fontSize = 11.sp)
                        )
                    }
                    if (isManual) {
                        // Removes by the entry's date string. Unlike the editor's delete button,
                        // it neither clears a pending preview nor sets a status message.
                        val onDelete = remember(store, e, vm) { {
                            store.remove(e.date)
                            vm.bumpData()
                        } }
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onDelete)
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                        ) {
                            BasicText(
                                "删除",
                                style = TextStyle(
                                    color = palDanger,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * These read MutableState.value directly. The handlers below use them because they receive state
 * objects rather than delegated vars.
 */
private fun readYearMonth(state: MutableState<YearMonth>) = state.value

private fun readDate(state: MutableState<LocalDate?>) = state.value

private fun readType(state: MutableState<HolidayStore.Type>) = state.value

private fun readName(state: MutableState<String>) = state.value

private fun readSourceDate(state: MutableState<String>) = state.value

private fun readMessage(state: MutableState<String?>) = state.value

private fun readEntry(state: MutableState<HolidayStore.HolidayEntry?>) = state.value

// Writers paired with the readers above.
private fun setDate(state: MutableState<LocalDate?>, value: LocalDate?) { state.value = value }

private fun setType(state: MutableState<HolidayStore.Type>, value: HolidayStore.Type) { state.value = value }

private fun setName(state: MutableState<String>, value: String) { state.value = value }

private fun setSourceDate(state: MutableState<String>, value: String) { state.value = value }

private fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }

private fun setEntry(state: MutableState<HolidayStore.HolidayEntry?>, value: HolidayStore.HolidayEntry?) { state.value = value }

/**
 * Returns the courses held on a given date. The week number comes from
 * semesterStore.currentWeekNumber, and a null week yields an empty list. A course matches when its
 * day equals the ISO day of week (1 for Monday through 7 for Sunday) and its weeks contain that
 * week number. For example, a Wednesday in week 5 keeps courses with day 3 whose weeks include 5,
 * sorted by startSection. The screen passes semesterStart as semesterId.
 */
private fun coursesOn(
    semesterStore: SemesterStore,
    semesterId: String?,
    allCourses: List<Course>,
    date: LocalDate,
): List<Course> {
    val weekNum = semesterStore.currentWeekNumber(semesterId, date) ?: return emptyList()
    return allCourses
        .filter { it.day == date.dayOfWeek.value && weekNum in it.weeks }
        .sortedBy { it.startSection }
}

/**
 * Has the same effect as the screen's onDayClick, but works on explicit MutableState objects. It
 * records the date, loads the entry stored under the date's ISO string or falls back to HOLIDAY
 * with an empty name and source date, and sets the message to "" rather than null.
 */
private fun onDateSelected(
    entries: Map<String, HolidayStore.HolidayEntry>,
    selectedDate: MutableState<LocalDate?>,
    selectedType: MutableState<HolidayStore.Type>,
    name: MutableState<String>,
    sourceDate: MutableState<String>,
    message: MutableState<String?>,
    date: LocalDate,
) {
    setDate(selectedDate, date)
    val entry = entries[date.toString()]
    setType(selectedType, entry?.type ?: HolidayStore.Type.HOLIDAY)
    setName(name, entry?.name ?: "")
    setSourceDate(sourceDate, entry?.sourceDate ?: "")
    setMessage(message, "")
}

/**
 * Changes only the draft type. The name and source-date drafts are left as they are.
 */
private fun onTypeSelected(
    type: HolidayStore.Type,
    selectedType: MutableState<HolidayStore.Type>,
) {
    setType(selectedType, type)
}

/**
 * Returns silently when no date is selected. The no-entry check runs first, then the built-in
 * check, and each of those only sets a message. Only a date in customDates is deleted, by
 * LocalDate through delete. That is followed by bumpData, clearing the pending entry and a
 * confirmation message.
 */
private fun onDeleteClick(
    entries: Map<String, HolidayStore.HolidayEntry>,
    customDates: Set<String>,
    holidayStore: HolidayStore,
    appViewModel: AppViewModel,
    selectedDate: MutableState<LocalDate?>,
    selectedEntry: MutableState<HolidayStore.HolidayEntry?>,
    message: MutableState<String?>,
) {
    val selected = readDate(selectedDate) ?: return
    if (selected.toString() !in entries.keys) {
        setMessage(message, "该日没有安排")
        return
    }
    // Only user-defined entries can be deleted; built-in holidays can only be overridden.
    if (selected.toString() !in customDates) {
        setMessage(message, "这是内置的法定节假日；如需调整，点「预览影响」后保存即可覆盖该日")
        return
    }
    holidayStore.delete(selected)
    appViewModel.bumpData()
    setEntry(selectedEntry, null)
    setMessage(message, "已删除该日安排")
}

/**
 * Parses the entry's date string first. An unparseable date returns without calling delete or
 * bumpData.
 */
private fun deleteEntry(
    holidayStore: HolidayStore,
    entry: HolidayStore.HolidayEntry,
    appViewModel: AppViewModel,
) {
    val date = SemesterStore.parseDate(entry.date) ?: return
    holidayStore.delete(date)
    appViewModel.bumpData()
}

// Month header row with previous and next navigation buttons and the centred year and month label.
@Composable
private fun MonthHeader(month: YearMonth, onPrev: () -> Unit, onNext: () -> Unit) {
    // Both side buttons sit outside the weighted centre box, so the month label is centred in the
    // space between them rather than across the full width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(AhutTokens.surfaceAt(0.7f))
                .clickable { onPrev() }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            BasicText(
                "‹ 上月",
                style = TextStyle(color = getAccent(), fontSize = 12.sp, fontWeight = FontWeight.Bold),
            )
        }
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(
                "${month.year} 年 ${month.monthValue} 月",
                style = TextStyle(
                    color = getTextPrimary(),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                ),
            )
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(AhutTokens.surfaceAt(0.7f))
                .clickable { onNext() }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            BasicText(
                "下月 ›",
                style = TextStyle(color = getAccent(), fontSize = 12.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}

// 月历：一行星期表头 + 按整周补齐的日期格
@Composable
private fun MonthCalendar(
    month: YearMonth,
    today: LocalDate,
    byDate: Map<String, HolidayStore.HolidayEntry>,
    selected: LocalDate?,
    onSelect: (LocalDate) -> Unit
) {
    // Columns start on Monday. lead is the number of blank cells before day 1, and cells rounds
    // lead plus the month length up to whole weeks. For example, a 31-day month whose 1st is a
    // Wednesday has firstDow 3 and lead 2, so cells = ((2 + 31 + 6) / 7) * 7 = 35, giving five
    // rows.
    val firstDow = month.atDay(1).dayOfWeek.value // 1=Mon..7=Sun
    val lead = firstDow - 1 // 周一为首列
    val dim = month.lengthOfMonth()
    val cells = ((lead + dim + 6) / 7) * 7

    // 表头一周
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        listOf("一", "二", "三", "四", "五", "六", "日").forEach {
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                BasicText(it, style = TextStyle(color = getTextHelper(), fontSize = 11.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
    Spacer(Modifier.height(4.dp))

    // 日期格
    var idx = 0
    while (idx < cells) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            repeat(7) { col ->
                val dayNum = idx + col - lead + 1
                // dayNum maps a grid slot to a day of the month. In the example above, row 0 col 0
                // gives 0 + 0 - 2 + 1 = -1 (blank) and col 2 gives 1. The last row's col 6 gives
                // 28 + 6 - 2 + 1 = 33, which is past 31, so that slot is blank too.
                val date = if (dayNum in 1..dim) month.atDay(dayNum) else null
                Box(Modifier.weight(1f).padding(2.dp), contentAlignment = Alignment.TopStart) {
                    if (date != null) {
                        DayCell(
                            date = date,
                            entry = byDate[date.toString()],
                            isToday = date == today,
                            isSelected = date == selected,
                            onSelect = onSelect
                        )
                    } else {
                        // Blank slots get a spacer of the same 38 dp as DayCell, so every week row
                        // keeps one height.
                        Spacer(Modifier.height(38.dp))
                    }
                }
            }
        }
        idx += 7
    }
}

@Composable
private fun DayCell(
    date: LocalDate,
    entry: HolidayStore.HolidayEntry?,
    isToday: Boolean,
    isSelected: Boolean,
    onSelect: (LocalDate) -> Unit
) {
    // Makeup-class days use the accent colour, other holiday entries the danger colour
    val accent = entry?.let { if (it.type == HolidayStore.Type.MAKEUP_CLASS) getAccent() else palDanger }
    // Selection overrides the entry tint: a selected holiday shows the accent background and keeps
    // only its coloured label. Days with no entry get the neutral surface.
    val bg = when {
        isSelected -> getAccent().copy(alpha = 0.22f)
        accent != null -> accent.copy(alpha = 0.16f)
        else -> AhutTokens.surfaceAt(0.45f)
    }
    // Cells other than today still get a border, but with zero width and a transparent colour, so
    // nothing visible is drawn.
    val border = if (isToday) getAccent() else Color.Transparent
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .border(if (isToday) 1.5.dp else 0.dp, border, RoundedCornerShape(9.dp))
            .clickable { onSelect(date) },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            BasicText(
                date.dayOfMonth.toString(),
                style = TextStyle(
                    color = if (isToday) getAccent() else getTextPrimary(),
                    fontSize = 12.sp,
                    fontWeight = if (isToday || accent != null) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            )
            // The label reads 「补」 for make-up days and 「假」 for any other entry type.
            if (accent != null) {
                BasicText(
                    text = if (entry?.type == HolidayStore.Type.MAKEUP_CLASS) "补" else "假",
                    style = TextStyle(
                        color = accent,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // RoundedCornerShape(50) rounds each corner by 50 percent, which turns the 8 dp square
        // into a circle. The list rows use the same dot.
        Box(
            modifier = Modifier
                .width(8.dp)
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(color)
        )
        Spacer(modifier = Modifier.width(5.dp))
        BasicText(
            text = label,
            style = TextStyle(
                color = getTextHelper(),
                fontSize = 11.sp
            )
        )
    }
}

/**
 * Left-pads to two digits: 5 becomes "05" and 12 stays "12". Longer numbers are not cut.
 */
private fun Int.pad2(): String = toString().padStart(2, '0')
