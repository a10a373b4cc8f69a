package com.cyrovio.schedule.core.data.academic

/** 成绩按学期分组后的一组。 */
data class TermGradeGroup(
    val term: AcademicTerm,
    val grades: List<CourseGrade>,
    val summary: GradeSummary,
)
