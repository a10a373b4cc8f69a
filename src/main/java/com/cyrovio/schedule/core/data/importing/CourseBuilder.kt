/*
 * Collects the day, section, week, position, teacher and note text for one course as it appears
 * across several input lines, then passes the collected strings to ImportFieldParser.toCourse.
 * Callers may call mergeTime and mergeExtras any number of times, in any mix, before toCourse.
 * Day, section, position and teacher keep the first non-blank value, while weeks and notes
 * accumulate.
 */
package com.cyrovio.schedule.core.data.importing

// 课程构造器：累积同一门课程在多行里出现的"日期/节次/周次/地点/老师/备注"，
// 最后调用 [toCourse] 归一化成 ImportCourse。
internal class CourseBuilder(var name: String = "") {
    /**
     * A blank string means the field is still unset, which is what the first-wins checks in the
     * merge methods test for.
     */
    private var dayText = ""
    private var sectionText = ""
    private var weeksText = ""
    private var position = ""
    private var teacher = ""
    private var note: String? = null

    /** 是否已积累起足以确定上课时间的信息（任一项非空即视为可定时）。*/
    fun hasTime(): Boolean = dayText.isNotBlank() || sectionText.isNotBlank() || weeksText.isNotBlank()

    /**
     * 合并"日期/节次/周次"三元组：日期和节次取首个非空，周次则以逗号逐段拼接
     * （同一门课可能分散在多行里，如"1-8周单"+"9-16周单"）。
     */
    fun mergeTime(day: String, sections: String, weeks: String) {
        if (day.isNotBlank() && dayText.isBlank()) dayText = day
        if (sections.isNotBlank() && sectionText.isBlank()) sectionText = sections
        // Week fragments are joined with commas, so "1-8" followed by "9-16" gives "1-8,9-16".
        if (weeks.isNotBlank()) weeksText = if (weeksText.isBlank()) weeks else "$weeksText,$weeks"
    }

    /** 合并"地点/老师/备注"：地点、老师仍为空才填入，避免后提交的行覆盖先提交的有效值；备注逐条追加。*/
    fun mergeExtras(position: String, teacher: String, note: String?) {
        if (position.isNotBlank() && this.position.isBlank()) this.position = position
        if (teacher.isNotBlank() && this.teacher.isBlank()) this.teacher = teacher
        // Notes are joined with a full-width semicolon, so "a" then "b" gives "a；b". Null or blank
        // notes leave the stored note unchanged.
        if (!note.isNullOrBlank()) this.note = (listOfNotNull(this.note, note)).joinToString("；").ifBlank { null }
    }

    /** 归一化成最终课程（见 [ImportFieldParser.toCourse]）。*/
    fun toCourse(totalWeeks: Int, strict: Boolean): ImportCourse? {
        return ImportFieldParser.toCourse(
            name,
            teacher,
            position,
            dayText,
            sectionText,
            weeksText,
            "",
            note,
            totalWeeks,
            strict,
        )
    }
}
