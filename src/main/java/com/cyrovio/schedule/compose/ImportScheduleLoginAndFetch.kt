/*
 * Logs in with the trimmed account and password, stores the credentials, then fetches the selected
 * term's schedule and loads it into the preview states; every outcome is reported through the
 * passed Compose states.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.model.TimeSlot
import com.cyrovio.schedule.core.network.ApiException

internal suspend fun importScheduleLoginAndFetch(
    vm: AppViewModel,
    jwAccount: MutableState<String>,
    jwPassword: MutableState<String>,
    jwError: MutableState<String>,
    jwProgress: MutableState<String>,
    jwRemember: MutableState<Boolean>,
    term: MutableState<String>,
    preview: MutableState<List<JwApi.ImportedCourse>>,
    metaStart: MutableState<String?>,
    metaWeeks: MutableState<Int?>,
    metaSlots: MutableState<List<TimeSlot>?>,
    manualSemesterStart: MutableState<String>,
    fileName: MutableState<String>,
    jwLoading: MutableState<Boolean>,
) {
    try {
        val r = vm.repo.jwApi.login(jwAccount.value.trim(), jwPassword.value.trim())
        if (r.success) {
            vm.repo.jwApi.saveAccount(jwAccount.value.trim(), jwPassword.value.trim(), jwRemember.value)
            jwProgress.value = "登录成功，正在抓取 ${term.value} 课表…"
            // The callback rewrites the progress text for each week fetched, shown as week i of n.
            val res = vm.repo.jwApi.fetchSchedule(term.value, true) { i, n ->
                jwProgress.value = "正在抓取第 $i/$n 周…"
            }
            // An empty result leaves the earlier preview and metadata as they were and only sets
            // an error.
            if (res.courses.isEmpty()) {
                jwError.value = "未抓取到课程：该学期可能暂无课表，或教务页面结构已变化（可改用「教务 HTML」粘贴兜底）"
            } else {
                preview.value = res.courses
                metaStart.value = res.semesterStartDate
                metaWeeks.value = res.totalWeeks
                // Time slots are cleared rather than taken from the fetch result, and the file
                // name is reset.
                metaSlots.value = null
                manualSemesterStart.value = res.semesterStartDate ?: ""
                fileName.value = ""
            }
            jwProgress.value = ""
        } else {
            jwError.value = r.message
            jwProgress.value = ""
        }
    } catch (e: ApiException) {
        // ApiException messages are shown as they are, with a fixed text when null; any other
        // exception gets a prefixed message.
        jwError.value = e.message ?: "抓取失败"
        jwProgress.value = ""
    } catch (e: Exception) {
        jwError.value = "抓取异常：${e.message}"
        jwProgress.value = ""
    } finally {
        // Runs after success, failure or any exception, so the loading flag ends up false on every
        // path.
        jwLoading.value = false
    }
}
