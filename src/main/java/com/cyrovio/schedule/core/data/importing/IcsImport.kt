package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.IcsCodec
import com.cyrovio.schedule.core.model.TimeSlot

// 从 .ics 推导草稿：由 IcsCodec 解析课程（以基准节次作兜底），
// 并采用其推导出的学期起始、总周数与节次；没有可导入的课程时报错。
object IcsImport {
    fun read(text: String, source: ImportSource, base: ImportBaseConfig): ImportDraft {
        // These fallback slots mirror the base periods, each labelled "第N节", for example "第3节" for
        // period 3.
        val fallbackTimeSlots = base.periods.map { period ->
            TimeSlot(
                number = period.number,
                startTime = period.startTime,
                endTime = period.endTime,
                alias = "第${period.number}节",
            )
        }
        // The parser also receives the base semester start, which the draft later replaces with
        // the parsed value.
        val parsed = IcsCodec.parse(text, fallbackTimeSlots, base.semesterStart)
        if (parsed.courses.isEmpty()) {
            // error throws IllegalStateException. The message leads with the parser's first
            // warning when there is one.
            error((parsed.warnings.firstOrNull() ?: "ICS 里没有可导入的课程") + "，未采用未完成的课程数据")
        }
        return ImportDrafts.fromImportedCourses(
            rows = parsed.courses,
            source = source,
            base = base,
            semesterStart = parsed.semesterStart,
            totalWeeks = parsed.totalWeeks,
            periods = parsed.timeSlots?.map { ImportPeriod(it.number, it.startTime, it.endTime) },
            warnings = parsed.warnings,
        )
    }
}
