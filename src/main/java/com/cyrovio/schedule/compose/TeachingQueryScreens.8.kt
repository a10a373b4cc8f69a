package com.cyrovio.schedule.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.JwApi
import com.kyant.backdrop.Backdrop

/**
 * Index 0 is Monday, so a 1-based day maps with day - 1; a day outside 1..7 shows as 第N天 instead
 * of failing.
 */
private val TQ_DAY_NAMES = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")

@Composable
private fun TableTh(text: String, width: Dp) {
    // The caller sets the width so each header cell matches its column.
    Box(
        Modifier.width(width).clip(RoundedCornerShape(6.dp))
            .background(palAccent.copy(alpha = 0.08f)).padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) { AhutText(text, palTextPrimary, size = 11, weight = FontWeight.Bold) }
}

/**
 * 课程列表：先用一张卡片显示课程总数，再为每门课显示一张卡片，
 * 卡片内是课程名和地点 / 教师 / 时间 / 周次等信息。
 */
@Composable
private fun QueryCourseList(backdrop: Backdrop, list: List<JwApi.ImportedCourse>) {
    AhutSectionTitle("课程列表")
    AhutCard(backdrop) {
        // The total counts every entry in list, including ones with empty fields.
        AhutText("共 ${list.size} 门课程", palAccent, size = 13, weight = FontWeight.Bold)
    }
    list.forEach { c ->
        AhutCard(backdrop) {
            AhutText(c.name, palTextPrimary, size = 14, weight = FontWeight.Bold)
            // 点状信息：每项一个小色调胶囊（地点 / 教师 / 时间 / 周次），空项省略。
            val infos = listOfNotNull(
                c.position.takeIf { it.isNotEmpty() },
                c.teacher.takeIf { it.isNotEmpty() },
                "${TQ_DAY_NAMES.getOrElse(c.day - 1) { "第${c.day}天" }} 第${c.startSection}-${c.endSection}节",
                weeksRange(c.weeks).takeIf { it.isNotEmpty() },
            )
            if (infos.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // The chips wrap to a new line when they don't fit the card width, with 6 dp
                // between chips in both directions.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    infos.forEach { info ->
                        Box(
                            Modifier.clip(RoundedCornerShape(8.dp))
                                .background(palAccent.copy(alpha = 0.10f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { AhutText(info, palAccent, size = 11, weight = FontWeight.Medium) }
                    }
                }
            }
        }
    }
}

/** 取首尾周次，压成 "第X-Y周" 显示；没有周次时返回空串。 */
private fun weeksRange(weeks: List<Int>): String {
    // An empty string lets the caller drop the week chip through takeIf.
    if (weeks.isEmpty()) return ""
    // This takes the first and last entries rather than the smallest and largest, so it assumes
    // weeks is in ascending order, and gaps are not shown: [1, 3, 8] gives 第1-8周.
    val min = weeks.first(); val max = weeks.last()
    return "第$min-${max}周"
}

/**
 * Each helper below only writes the given value into its state holder, and composables that read
 * that state recompose after the write.
 */
private fun LabScheduleScreenLambda002(labOpts: MutableState<List<JwApi.CascadeOption>>, it: List<JwApi.CascadeOption>) {
    labOpts.value = it
}

internal fun LabScheduleScreenLambda005(labName: MutableState<String>, it: String) {
    labName.value = it
}

private fun LabScheduleScreenLambda008(labNo: MutableState<String>, it: String) {
    labNo.value = it
}

private fun LabScheduleScreenLambda017(labWeek: MutableState<String>, it: String) {
    labWeek.value = it
}

private fun LabScheduleScreenLambda023(labList: MutableState<List<JwApi.ImportedCourse>>, it: List<JwApi.ImportedCourse>) {
    labList.value = it
}

internal fun AdminClassScheduleScreenLambda002(pageData: MutableState<JwApi.AdminClassPageData>, it: JwApi.AdminClassPageData) {
    pageData.value = it
}

internal fun AdminClassScheduleScreenLambda005(selectedTerm: MutableState<String>, it: String) {
    selectedTerm.value = it
}

private fun AdminClassScheduleScreenLambda008(selectedDim: MutableState<String>, it: String) {
    selectedDim.value = it
}

private fun AdminClassScheduleScreenLambda011(selectedCollege: MutableState<String>, it: String) {
    selectedCollege.value = it
}

private fun AdminClassScheduleScreenLambda014(selectedCollege: MutableState<String>, it: String) {
    selectedCollege.value = it
}

private fun AdminClassScheduleScreenLambda017(selectedMajor: MutableState<JwApi.CascadeOption>, it: JwApi.CascadeOption) {
    selectedMajor.value = it
}

internal fun AdminClassScheduleScreenLambda020(classOpts: MutableState<List<JwApi.CascadeOption>>, it: List<JwApi.CascadeOption>) {
    classOpts.value = it
}

private fun AdminClassScheduleScreenLambda029(selectedClass: MutableState<String>, it: String) {
    selectedClass.value = it
}

internal fun AdminClassScheduleScreenLambda032(classList: MutableState<List<JwApi.ImportedCourse>>, it: List<JwApi.ImportedCourse>) {
    classList.value = it
}
