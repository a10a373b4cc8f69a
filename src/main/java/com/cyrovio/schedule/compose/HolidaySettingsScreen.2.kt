package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.Course
import java.time.LocalDate
import java.time.YearMonth

private fun readYearMonth(state: MutableState<YearMonth>) = state.value

private fun readDate(state: MutableState<LocalDate?>) = state.value

private fun readType(state: MutableState<HolidayStore.Type>) = state.value

private fun readName(state: MutableState<String>) = state.value

private fun readSourceDate(state: MutableState<String>) = state.value

private fun readMessage(state: MutableState<String?>) = state.value

private fun readEntry(state: MutableState<HolidayStore.HolidayEntry?>) = state.value

private fun coursesOn(
    semesterStore: SemesterStore,
    semesterId: String,
    allCourses: List<Course>,
    date: LocalDate,
): List<Course> {
    // A date with no week number in this semester yields an empty list instead of failing.
    val weekNum = semesterStore.currentWeekNumber(semesterId, date) ?: return emptyList()
    // Course.day must use ISO numbering (1 = Monday to 7 = Sunday) to match dayOfWeek.value;
    // sorting by startSection puts courses in timetable order.
    return allCourses
        .filter { it.day == date.dayOfWeek.value && weekNum in it.weeks }
        .sortedBy { it.startSection }
}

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
    // Entries are keyed by ISO date strings such as 2024-10-01. A date with no entry resets the
    // form to HOLIDAY with blank fields, so no values carry over from the last date.
    val entry = entries[date.toString()]
    setType(selectedType, entry?.type ?: HolidayStore.Type.HOLIDAY)
    setName(name, entry?.name ?: "")
    setSourceDate(sourceDate, entry?.sourceDate ?: "")
    setMessage(message, "")
}

private fun onTypeSelected(
    type: HolidayStore.Type,
    selectedType: MutableState<HolidayStore.Type>,
) {
    setType(selectedType, type)
}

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
    // Checked before customDates so a date with no entry gets its own message.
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

private fun deleteEntry(
    holidayStore: HolidayStore,
    entry: HolidayStore.HolidayEntry,
    appViewModel: AppViewModel,
) {
    // An entry whose date doesn't parse is left in place, and no data bump happens.
    val date = SemesterStore.parseDate(entry.date) ?: return
    holidayStore.delete(date)
    appViewModel.bumpData()
}
