package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.ClassroomLogic
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException
import com.kyant.backdrop.Backdrop

// Pieces shared by the teaching-query screens and their loaders.

private val QUERY_DAY_NAMES = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

/** 教学查询接口失败的统一处理：提示含“登录”时转去重新登录，否则显示。 */
internal fun (() -> Unit).showLoadFailure(error: MutableState<String>, e: Exception) {
    val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
    if (msg.contains("登录")) this() else error.value = msg
}

/** 只保留本校（[ClassroomLogic.CAMPUS_BUILDINGS] 认得的）校区；会话失效时教务返回的杂项因此为空。 */
internal fun filterAhutCampuses(list: List<JwApi.CascadeOption>): List<JwApi.CascadeOption> =
    list.filter { ClassroomLogic.specForCampus(it.dmmc) != null }

@JvmName("filterAhutCampusesOf")
internal fun List<JwApi.CascadeOption>.filterAhutCampuses(): List<JwApi.CascadeOption> = filterAhutCampuses(this)

/** 一门课的卡片：课程名 + 教师 / 地点 / 星期节次 / 周次。 */
@Composable
internal fun QueryCourseCard(backdrop: Backdrop, course: JwApi.ImportedCourse) {
    AhutCard(backdrop) {
        AhutText(course.name, palTextPrimary, 14, FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        val day = QUERY_DAY_NAMES.getOrElse(course.day - 1) { "第${course.day}天" }
        AhutText(
            listOf(course.teacher, course.position, "$day 第${course.startSection}-${course.endSection}节", weeksLabel(course.weeks))
                .filter { it.isNotEmpty() }.joinToString(" · "),
            palTextHelper, 12,
        )
    }
}

/** [1,2,3,5] → "1-3,5周"；空为 ""。 */
private fun weeksLabel(weeks: List<Int>): String {
    if (weeks.isEmpty()) return ""
    val runs = mutableListOf<String>()
    var start = weeks.first(); var prev = start
    for (w in weeks.drop(1) + Int.MIN_VALUE) {
        if (w == prev + 1) { prev = w; continue }
        runs += if (start == prev) "$start" else "$start-$prev"
        start = w; prev = w
    }
    return runs.joinToString(",") + "周"
}
