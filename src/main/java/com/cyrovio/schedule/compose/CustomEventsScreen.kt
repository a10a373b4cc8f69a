/*
 * Shows one screen where custom events kept in the course store are added, edited, listed and
 * deleted, with a form at the top and a card per event below. The form fields are local Compose
 * state. Saving checks them, asks the store to expand the start date, repeat mode and end date
 * into a list of dates, then either updates a whole series or deletes the edited event and adds a
 * new one. Every write calls vm.bumpData() and increments the local version counter, which keys
 * the remembered event list so it re-reads the store. Editing starts from the eventId argument or
 * from a card's edit link, and both paths fill the same state. Both date fields share one picker
 * dialog, and its target enum decides which date the result is written to.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.ui.AhutTokens
import com.cyrovio.schedule.compose.uikit.DsAlertDialog
import com.cyrovio.schedule.compose.uikit.DsDatePickerDialog
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.compose.uikit.DsIcon
import com.cyrovio.schedule.compose.uikit.DsIconImage
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.model.CUSTOM_EVENT_TYPES
import com.cyrovio.schedule.core.model.CustomEvent
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** 自定义日程的重复方式：一次性 / 按周重复 / 每天。 */
private val REPEAT_OPTIONS = listOf("once" to "仅此一天", "weekly" to "每周同一天", "daily" to "每天（连续）")

/**
 * Builds an EventTint from one base colour per type label: the same colour at 0.12 alpha, at 0.3
 * alpha and fully opaque, in that constructor order. The list cards below read only the text
 * member.
 */
private fun customEventColor(type: String): EventTint {
    // Any type string not matched here falls into the else branch, so a new entry in
    // CUSTOM_EVENT_TYPES still gets a colour.
    val color = when (type) {
        "学习" -> Color(0xFF3B82F6)
        "会议" -> Color(0xFF8B5CF6)
        "活动" -> Color(0xFFF97316)
        "提醒" -> Color(0xFFEF4444)
        else -> Color(0xFF22C55E)
    }
    return EventTint(color.copy(alpha = 0.12f), color.copy(alpha = 0.3f), color)
}

/**
 * 自定义日程管理页：
 * - 表单：标题 / 类型 / 日期 / 重复方式 / 结束日期 / 时间 / 地点 / 备注；点「添加日程/保存」写入。
 * - 日期通过 [DsDatePickerDialog] 选择。
 * - 选了重复时展示展开后的次数与最后一次的日期。
 * - 编辑单条为「删除该事件 + 新增」；编辑重复日程按 seriesId 整体更新。删除单条删一条，重复日程整系删除。
 * - 列表以卡片展示，每条带编辑/删除；重复事件标「重复 · 共 N 次」。
 */
@Composable
fun CustomEventsScreen(vm: AppViewModel, eventId: String? = null) {
    // All reads and writes of events go through this store. The screen keeps no copy beyond the
    // remembered sorted list.
    val store = vm.repo.courseStore
    // Everything, including the delete and date dialogs, is placed inside this one content lambda,
    // so they share the form state declared below.
    GlassScreen { backdrop ->
        // 通过 version 强制刷新列表（store 内部自维护数据）
        var version by remember { mutableStateOf(vm.dataRevision) }
        // Events are sorted by date and then by start time, both compared as text. A single-digit
        // hour is zero-padded for the comparison so it orders as HH:MM.
        val events = remember(version) { store.customEvents().sortedWith(compareBy({ it.date }, { startTimeSortKey(it.startTime) })) }

        // The form fields below hold plain strings. Optional fields use "" for "not set", and the
        // save handler turns that into null.
        var title by remember { mutableStateOf("") }
        var type by remember { mutableStateOf(CUSTOM_EVENT_TYPES.first()) }
        var startTime by remember { mutableStateOf("08:00") }
        var endTime by remember { mutableStateOf("") }
        var location by remember { mutableStateOf("") }
        var remark by remember { mutableStateOf("") }
        // Holds one of the keys of REPEAT_OPTIONS: "once", "weekly" or "daily".
        var repeat by remember { mutableStateOf("once") }
        // Dates are kept as ISO text from LocalDate.toString(). With four-digit years, plain
        // string comparison such as endDate < startDate then orders them the same way as the
        // dates.
        var startDate by remember { mutableStateOf(LocalDate.now().toString()) }
        var endDate by remember { mutableStateOf(LocalDate.now().toString()) }
        // When both editing ids are null, the form adds a new event. When editingSeriesId is set,
        // save rewrites that whole series. When only editingId is set, save deletes that one event
        // and adds the form's content anew.
        var editingId by remember { mutableStateOf<String?>(null) }
        var editingSeriesId by remember { mutableStateOf<String?>(null) }
        // Message line under the buttons. An empty string hides it. Validation errors and
        // confirmations share it.
        var tip by remember { mutableStateOf("") }
        // When non-null, the delete confirmation dialog is shown for this event.
        var confirmDeleteEvent by remember { mutableStateOf<CustomEvent?>(null) }

        // 正在选择哪个日期字段（null = 弹窗关闭）。由「开始日期 / 结束日期」按钮打开，选完写回对应状态。
        var datePickerTarget by remember { mutableStateOf<EventDateTarget?>(null) }

        // Restores every form default and leaves edit mode, but leaves tip unchanged. The save and
        // cancel handlers repeat these assignments inline, so a new form field needs its default
        // set in all three places.
        fun resetForm() {
            title = ""; type = CUSTOM_EVENT_TYPES.first()
            startTime = "08:00"; endTime = ""; location = ""; remark = ""
            repeat = "once"; startDate = LocalDate.now().toString(); endDate = LocalDate.now().toString()
            editingId = null; editingSeriesId = null
        }

        // 重复日程的预览日期列表（为空表示日期无效）
        val previewDates = store.expandEventDates(startDate, repeat, endDate)

        // 按传入的 eventId 预填表单
        LaunchedEffect(eventId) {
            // The effect is keyed on eventId, so it runs on first composition and again only when
            // the argument changes.
            val target = eventId
            // Prefill happens only while nothing is being edited. An eventId missing from the
            // current list is ignored.
            if (target != null && editingId == null && editingSeriesId == null) {
                val e = events.firstOrNull { it.id == target }
                if (e != null) {
                    title = e.title
                    type = e.type
                    startTime = e.startTime
                    endTime = e.endTime ?: ""
                    location = e.location ?: ""
                    remark = e.remark ?: ""
                    val sid = e.seriesId
                    if (sid != null) {
                        // Series members are looked up in the already loaded list. The date range
                        // is the first and last entries that seriesEvents returns, and it falls
                        // back to this event's own date if the list is empty.
                        val sameSeries = store.seriesEvents(events, sid)
                        val firstDate = sameSeries.firstOrNull()?.date ?: e.date
                        val lastDate = sameSeries.lastOrNull()?.date ?: e.date
                        // 简单识别 repeat=weekly vs daily：相邻间隔是 1 天则为每天，否则按每周
                        val gap = if (sameSeries.size > 1) {
                            // The repeat mode is inferred from the gap between the first two
                            // members. Two consecutive days give 1, which means daily. Dates seven
                            // days apart give 7, which means weekly. Any other gap, such as 3,
                            // also becomes weekly, and so does a parse failure or a single-member
                            // series.
                            runCatching {
                                val d0 = LocalDate.parse(sameSeries[0].date)
                                val d1 = LocalDate.parse(sameSeries[1].date)
                                ChronoUnit.DAYS.between(d0, d1).toInt()
                            }.getOrDefault(7)
                        } else 7
                        startDate = firstDate
                        endDate = lastDate
                        repeat = if (gap == 1) "daily" else "weekly"
                    } else {
                        startDate = e.date
                        endDate = e.date
                        repeat = "once"
                    }
                    // editingId is set even in series mode. The delete dialog compares against
                    // both ids to decide whether the form must be reset.
                    editingId = e.id
                    editingSeriesId = e.seriesId
                    tip = ""
                }
            }
        }

        // Drives the section title, the save button label and whether the cancel button appears.
        val isEditing = editingId != null || editingSeriesId != null
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // === 添加 / 编辑表单 ===
            AhutSectionTitle(if (isEditing) "编辑日程" else "添加日程")
            AhutCard(backdrop) {
                // Input that would exceed 40 characters is rejected whole rather than truncated. A
                // paste that would make the title 41 characters leaves the previous value in
                // place.
                AhutTextField(value = title, onValueChange = { if (it.length <= 40) title = it },
                    hint = "如：小组讨论、社团活动", label = "标题", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                AhutText("类型", palTextHelper, 12, FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // One chip per type. Exactly one is selected, because type always holds a
                    // single value.
                    for (t in CUSTOM_EVENT_TYPES) {
                        ActionChip(label = t, selected = type == t, onClick = { type = t })
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The same startDate state serves as the single date for one-off events and as the
                // first date of a repeat.
                AhutText(if (repeat == "once") "日期" else "开始日期", palTextHelper, 12, FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                // Opens the shared picker aimed at the start date. The picker's onResult writes
                // the choice back.
                EventDateField(startDate, "点击选择日期") { datePickerTarget = EventDateTarget.START }
                Spacer(Modifier.height(8.dp))
                AhutText("重复方式", palTextHelper, 12, FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    for ((value, label) in REPEAT_OPTIONS) {
                        ActionChip(label = label, selected = repeat == value, onClick = { repeat = value })
                    }
                }
                // The end date and the preview appear only for repeating events. For "once",
                // endDate is still passed to expandEventDates but is not shown.
                if (repeat != "once") {
                    Spacer(Modifier.height(8.dp))
                    AhutText("结束日期（含当天）", palTextHelper, 12, FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    EventDateField(endDate, "点击选择结束日期") { datePickerTarget = EventDateTarget.END }
                    Spacer(Modifier.height(6.dp))
                    // previewDates is recomputed on every recomposition from the current
                    // startDate, repeat and endDate. An empty list is shown as an invalid range
                    // rather than as zero occurrences.
                    AhutText(
                        if (previewDates.isEmpty()) "没有可展开的日期，请检查日期"
                        else "共 ${previewDates.size} 次，最后一次在 ${previewDates.last()}",
                        palTextHelper, 11,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                ) {
                    // Start and end times are free text. Save checks only that the start time is
                    // not blank, and the list sort pads a single-digit hour so "8:00" sorts before
                    // "10:00".
                    AhutTextField(value = startTime, onValueChange = { startTime = it }, hint = "08:00",
                        modifier = Modifier.weight(1f), label = "开始时间 HH:MM")
                    AhutTextField(value = endTime, onValueChange = { endTime = it }, hint = "09:00",
                        modifier = Modifier.weight(1f), label = "结束时间（可选）")
                }
                Spacer(Modifier.height(8.dp))
                // Same reject-whole rule as the title, with a 40-character cap.
                AhutTextField(value = location, onValueChange = { if (it.length <= 40) location = it },
                    hint = "如：图书馆三楼", label = "地点（可选）", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // Remarks use the same rule with a 120-character cap.
                AhutTextField(value = remark, onValueChange = { if (it.length <= 120) remark = it },
                    hint = "补充说明", label = "备注（可选）", modifier = Modifier.fillMaxWidth())
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
            ) {
                // The checks run in order and stop at the first failure: title, start date, start
                // time, end-before-start for repeats, then an empty expansion. The title, location
                // and remark are trimmed. The end time is not trimmed, and only an empty value
                // becomes null.
                AhutButton(text = if (isEditing) "保存" else "添加日程", onClick = {
                    // 校验表单后写入：编辑重复日程整体更新，否则删去正在编辑的单条再新增
                    if (title.trim().isEmpty()) { tip = "请输入日程标题"; return@AhutButton }
                    if (startDate.isBlank()) { tip = "请选择日期"; return@AhutButton }
                    if (startTime.isBlank()) { tip = "请选择开始时间"; return@AhutButton }
                    if (repeat != "once" && endDate < startDate) { tip = "结束日期不能早于开始日期"; return@AhutButton }
                    val dates = store.expandEventDates(startDate, repeat, endDate)
                    if (dates.isEmpty()) { tip = "日期无效，请重新选择"; return@AhutButton }
                    val cleanTitle = title.trim()
                    val cleanEnd = endTime.takeIf { it.isNotEmpty() }
                    val cleanLoc = location.trim().takeIf { it.isNotEmpty() }
                    val cleanRem = remark.trim().takeIf { it.isNotEmpty() }
                    val sid = editingSeriesId
                    if (sid != null) {
                        // A series update receives the freshly expanded date list, so changing the
                        // repeat mode or range of an existing series rewrites all of its dates
                        // under the same series id.
                        store.updateCustomEventSeries(sid, cleanTitle, type, startTime, cleanEnd, cleanLoc, cleanRem, dates)
                    } else {
                        // The old single event is deleted before the add. Choosing a repeat while
                        // editing a one-off event therefore replaces it with a new series.
                        editingId?.let { store.deleteCustomEvent(it) }
                        // One-off events also go through the series add, using whatever date list
                        // expandEventDates returned for "once".
                        store.addCustomEventSeries(cleanTitle, type, startTime, cleanEnd, cleanLoc, cleanRem, dates)
                    }
                    tip = "已保存"
                    vm.bumpData()
                    version++
                    // 重置表单
                    title = ""; type = CUSTOM_EVENT_TYPES.first()
                    startTime = "08:00"; endTime = ""; location = ""; remark = ""
                    repeat = "once"; startDate = LocalDate.now().toString(); endDate = LocalDate.now().toString()
                    editingId = null; editingSeriesId = null
                }, modifier = Modifier.weight(1f))
                // Cancel clears the form and edit mode without touching the store.
                if (isEditing) {
                    AhutButton(text = "取消", variant = AhutButtonVariant.Secondary, onClick = {
                        title = ""; type = CUSTOM_EVENT_TYPES.first()
                        startTime = "08:00"; endTime = ""; location = ""; remark = ""
                        repeat = "once"; startDate = LocalDate.now().toString(); endDate = LocalDate.now().toString()
                        editingId = null; editingSeriesId = null; tip = "已取消编辑"
                    }, modifier = Modifier.weight(1f))
                }
            }
            // Errors and confirmations are both drawn in palGreen.
            if (tip.isNotEmpty()) {
                AhutText(tip, palGreen, 12, FontWeight.Medium, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }

            // === 日程列表 ===
            AhutCard(backdrop) { Spacer(Modifier.height(0.dp)) }
            // The count reflects the remembered list, which changes only when version changes.
            AhutSectionTitle("日程列表（${events.size}）")
            // Empty state. Its chip only resets the form, which is already at the top of the
            // screen.
            if (events.isEmpty()) {
                AhutCard(backdrop) {
                    AhutText("暂无日程", palTextPrimary, 13, FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    AhutText("在上方填写标题与时间后点击「添加日程」。", palTextHelper, 11)
                    Spacer(Modifier.height(8.dp))
                    // Leaves edit mode with defaults but keeps the current tip text.
                    ActionChip("＋ 添加日程", selected = false) {
                        resetForm()
                    }
                }
            } else {
                // Cards follow the list order: by date text, then by padded start time.
                for (e in events) {
                    // The tint is chosen per card from the event type. Only its text colour is
                    // used, plus a 0.14-alpha copy for the badge background.
                    val tint = customEventColor(e.type)
                    AhutCard(backdrop) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                    .background(tint.text.copy(alpha = 0.14f))
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                            ) { AhutText(e.type, tint.text, 10, FontWeight.Bold) }
                            Spacer(Modifier.width(8.dp))
                            AhutText(e.title, tint.text, 14, FontWeight.Bold, Modifier.weight(1f))
                        }
                        Spacer(Modifier.height(4.dp))
                        // Joins the non-null parts with " · ". For example, a date, "08:00-09:00"
                        // and a location give three parts. An empty end time shows only the start
                        // time, and a missing location drops that part.
                        AhutText(
                            listOfNotNull(
                                e.date,
                                e.startTime.takeIf { it.isNotEmpty() }?.let { t ->
                                    if (e.endTime?.isNotEmpty() == true) "$t-${e.endTime}" else t
                                },
                                e.location?.takeIf { it.isNotEmpty() },
                            ).joinToString(" · "), palTextHelper, 11,
                        )
                        // 重复事件额外标一行，显示总次数
                        val seriesInfo = if (e.seriesId != null) {
                            // A missing or non-positive seriesTotal is shown as 1.
                            val total = e.seriesTotal?.takeIf { it > 0 } ?: 1
                            "重复 · 共 $total 次"
                        } else null
                        // Only series events get this extra line. One-off events skip it.
                        if (seriesInfo != null) {
                            Spacer(Modifier.height(3.dp))
                            AhutText(seriesInfo, tint.text, 11, FontWeight.Medium)
                        }
                        if (!e.remark.isNullOrEmpty()) {
                            Spacer(Modifier.height(3.dp))
                            // The non-null assertion relies on the isNullOrEmpty check just above.
                            AhutText(e.remark!!, palTextHelper, 11)
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                            AhutText(
                                "编辑", palAccent, 11, FontWeight.Medium,
                                Modifier.clickable {
                                    // Fills the form the same way as the eventId prefill, but
                                    // without checking for an edit in progress. Any unsaved form
                                    // input is overwritten.
                                    val sid = e.seriesId
                                    if (sid != null) {
                                        val same = store.seriesEvents(events, sid)
                                        val first = same.firstOrNull()?.date ?: e.date
                                        val last = same.lastOrNull()?.date ?: e.date
                                        // Same gap rule as the prefill: 1 means daily, and
                                        // anything else, including errors or a single member,
                                        // means weekly.
                                        val gap = if (same.size > 1) runCatching {
                                            ChronoUnit.DAYS.between(LocalDate.parse(same[0].date), LocalDate.parse(same[1].date)).toInt()
                                        }.getOrDefault(7) else 7
                                        title = e.title; type = e.type
                                        startTime = e.startTime; endTime = e.endTime ?: ""
                                        location = e.location ?: ""; remark = e.remark ?: ""
                                        startDate = first; endDate = last; repeat = if (gap == 1) "daily" else "weekly"
                                        editingId = e.id; editingSeriesId = sid; tip = ""
                                    } else {
                                        // A one-off event loads with start and end both set to its
                                        // date and repeat set to "once".
                                        title = e.title; type = e.type
                                        startTime = e.startTime; endTime = e.endTime ?: ""
                                        location = e.location ?: ""; remark = e.remark ?: ""
                                        startDate = e.date; endDate = e.date; repeat = "once"
                                        editingId = e.id; editingSeriesId = null; tip = ""
                                    }
                                },
                            )
                            // Deletion is not immediate. It opens the confirmation dialog for this
                            // event.
                            AhutText(
                                "删除", palDanger, 11, FontWeight.Medium,
                                Modifier.clickable { confirmDeleteEvent = e },
                            )
                        }
                    }
                }
                // Trailing add chip, with the same reset-only behaviour as in the empty state.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                ) {
                    ActionChip("＋ 添加日程", selected = false) {
                        resetForm()
                    }
                }
            }
        }

        // === 删除确认弹窗 ===
        confirmDeleteEvent?.let { e ->
            val isSeries = e.seriesId != null
            // The total comes from the clicked event's seriesTotal, with the same fallback to 1 as
            // the card.
            val totalHint = if (isSeries) {
                val total = e.seriesTotal?.takeIf { it > 0 } ?: 1
                "这是重复日程（共 $total 次），确定把这 $total 次全部删除吗？"
            } else "确定删除这个日程吗？"
            // Shown only while confirmDeleteEvent is non-null. Dismissing or choosing cancel
            // clears it.
            DsAlertDialog(
                visible = true,
                onDismissRequest = { confirmDeleteEvent = null },
                title = "删除日程",
                message = totalHint,
                actions = listOf(
                    DsDialogAction("取消", DsDialogActionRole.Neutral) { confirmDeleteEvent = null },
                    DsDialogAction("删除", DsDialogActionRole.Destructive) {
                        // Series events are deleted as a whole by series id. Others are deleted by
                        // their own id.
                        val sid = e.seriesId
                        if (isSeries && sid != null) {
                            store.deleteCustomEventSeries(sid)
                        } else {
                            store.deleteCustomEvent(e.id)
                        }
                        // Bumping both revisions makes the list re-read the store after the
                        // delete.
                        vm.bumpData()
                        version++
                        confirmDeleteEvent = null
                        // If the deleted event, or any event in its series, is loaded in the form,
                        // the form is reset. This stops a later save from updating or deleting an
                        // event that is already gone.
                        if (editingId == e.id || (sid != null && editingSeriesId == sid)) {
                            resetForm()
                        }
                    },
                ),
            )
        }

        // === 系统日期选择弹窗 ===
        // 打开时初始显示当前字段的日期；开始日期若晚于结束日期则把结束日期同步顶上，避免选完即非法。
        val displayDate = when (datePickerTarget) {
            // The picker opens on the field's current date. Unparsable text falls back to today.
            EventDateTarget.START -> parseIsoDate(startDate) ?: LocalDate.now()
            EventDateTarget.END -> parseIsoDate(endDate) ?: LocalDate.now()
            // With no target the dialog is hidden, so today is only a placeholder value.
            null -> LocalDate.now()
        }
        // The year range is computed from today: twenty years back to ten years ahead.
        DsDatePickerDialog(
            visible = datePickerTarget != null,
            onDismissRequest = { datePickerTarget = null },
            title = if (datePickerTarget == EventDateTarget.END) "选择结束日期" else "选择开始日期",
            initialYear = displayDate.year,
            initialMonth = displayDate.monthValue,
            initialDay = displayDate.dayOfMonth,
            yearRange = (LocalDate.now().year - 20)..(LocalDate.now().year + 10),
            onResult = { year, month, day ->
                val picked = LocalDate.of(year, month, day).toString()
                when (datePickerTarget) {
                    // A new start date later than the end date pulls the end date up to match, so
                    // the range stays valid for the preview and for the save check.
                    EventDateTarget.START -> {
                        startDate = picked
                        // 起始日期顶上结束日期，避免出现「结束早于开始」的非法范围。
                        if (endDate < startDate) endDate = startDate
                    }
                    // The end date is accepted as picked, even if it is before the start date. The
                    // save handler then reports the invalid range.
                    EventDateTarget.END -> endDate = picked
                    // The target is cleared after every result, which closes the dialog.
                    null -> Unit
                }
                datePickerTarget = null
            },
        )
    }
}

/** 正在为哪个日期字段打开系统日期选择器。 */
private enum class EventDateTarget { START, END }

/** Pads a single-digit hour so start times compare as HH:MM text. */
private fun startTimeSortKey(time: String): String = if (time.indexOf(':') == 1) "0$time" else time

/** 解析 `yyyy-MM-dd`；非法返回 null，让弹窗回落到今天。 */
private fun parseIsoDate(value: String): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()

/**
 * 日期展示区（只读外观 + 点击）：点击后经由 [DsDatePickerDialog] 选择，
 * 显示日期文本；未选时显示 [hint]。
 */
@Composable
private fun EventDateField(value: String, hint: String, onClick: () -> Unit) {
    // Gives the field a text-field look but no text input. The whole row is the click target for
    // opening the picker.
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(AhutTokens.surfaceAt(0.95f))
            .border(1.dp, AhutTokens.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank value shows the hint in the helper colour. Otherwise the date text is shown in
        // the primary colour on a single line.
        AhutText(
            text = if (value.isBlank()) hint else value,
            color = if (value.isBlank()) palTextHelper else palTextPrimary,
            fontSize = 14,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // A calendar icon that only decorates the field. The click is handled by the row.
        DsIconImage(DsIcon.Calendar, 18.dp, palTextBody)
    }
}
