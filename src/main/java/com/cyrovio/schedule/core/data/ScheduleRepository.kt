package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.domain.ScheduleAdjustments
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.storage.AppPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * 课表数据的统一入口：选中学期的课程、作息、当前周、节假日调整后的某日课程，以及晚寝签到记录。
 */
class ScheduleRepository(
    private val prefs: AppPreferences,
    val courseStore: CourseStore,
    val semesterStore: SemesterStore,
    val holidayStore: HolidayStore,
    val jwApi: JwApi,
    val dormSignApi: DormSignApi,
    val appApi: AppApi,
) {
    /** 一次晚寝签到的结果；[date] 为 yyyy-MM-dd，[time] 为 HH:mm:ss。 */
    data class SignLog(
        val date: String,
        val time: String,
        val location: String,
        val success: Boolean,
        val message: String? = null,
    )

    fun coursesForSelectedTerm(): List<Course> =
        courseStore.filterByTerm(courseStore.courses(), semesterStore.selectedTerm())

    fun timeSlots(): List<TimeSlot> = courseStore.timeSlots()

    /** 选中学期在 [date] 的教学周；学期外返回 null。 */
    fun currentWeek(date: LocalDate = LocalDate.now()): Int? {
        val term = semesterStore.selectedTerm()
        return ScheduleCalendar.scheduleWeekForDateOrNull(
            date, semesterStore.effectiveSemesterStart(term, date), semesterStore.totalWeeks(term),
        )
    }

    /** [date] 实际要上的课（放假为空，调休上课按被补那天的课表）。 */
    fun coursesForDate(date: LocalDate): List<Course> {
        val term = semesterStore.selectedTerm()
        return ScheduleAdjustments.coursesForDate(
            coursesForSelectedTerm(), date, semesterStore.effectiveSemesterStart(term, date),
            semesterStore.totalWeeks(term), holidayStore.entries(),
        )
    }

    /** 签到记录，新的在前。 */
    fun signLogs(): List<SignLog> {
        val raw = prefs.getString(KEY_SIGN_LOGS)
        if (raw.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    SignLog(it.optString("date"), it.optString("time"), it.optString("location"),
                        it.optBoolean("success"), it.optString("message").takeIf { m -> m.isNotEmpty() })
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 记一条签到结果，最多保留 [MAX_SIGN_LOGS] 条。 */
    fun addSignLog(log: SignLog) {
        val arr = JSONArray()
        (listOf(log) + signLogs()).take(MAX_SIGN_LOGS).forEach {
            arr.put(JSONObject().put("date", it.date).put("time", it.time).put("location", it.location)
                .put("success", it.success).apply { it.message?.let { m -> put("message", m) } })
        }
        prefs.putString(KEY_SIGN_LOGS, arr.toString())
    }

    companion object {
        const val KEY_SIGN_LOGS = "campus_sign_logs"
        const val MAX_SIGN_LOGS = 100
    }
}
