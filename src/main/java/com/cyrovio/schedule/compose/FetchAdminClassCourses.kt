/*
 * Queries the timetable of one chosen administrative class and writes the returned courses into
 * the courses state. Semester, department and grade are read from shared state. Failures go
 * through handleAdminQueryFailure, and the query-loading flag is cleared in every case.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.JwApi

internal suspend fun fetchAdminClassCourses(
    api: JwApi,
    pd: JwApi.AdminClassPageData,
    cls: JwApi.CascadeOption,
    semester: MutableState<String>,
    dept: MutableState<String>,
    grade: MutableState<String>,
    courses: MutableState<List<JwApi.ImportedCourse>>,
    relogin: () -> Unit,
    queryLoading: MutableState<Boolean>,
    queryError: MutableState<String?>
) {
    try {
        // Only the class code and class name come from cls; every other free-text argument is
        // passed as an empty string.
        setAdminCourses(courses, api.fetchAdminClassSchedule(
            getAdminSemester(semester), pd.kbjcmsid,
            getAdminDept(dept), getAdminGrade(grade),
            "", cls.dm, cls.dmmc,
            "", "", "", "", "", ""
        ))
    }
    catch (e: Exception) { handleAdminQueryFailure(relogin, queryError, e) }
    finally { setAdminQueryLoading(queryLoading, false) }
}
