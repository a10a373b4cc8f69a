/*
 * Converts parsed JSON maps into an ImportDraft along two routes. A versioned draft object goes
 * through readDraft; raw external text goes through readExternal, which sends arrays to
 * readCourseArray and objects to build. Every route maps each course through readCourse, which in
 * turn uses readSectionRange. The strict flag is passed all the way down: strict reads throw on
 * bad input, while lenient reads fall back to defaults or drop the bad values.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.ShareCode
import com.cyrovio.schedule.core.domain.BigSectionPlan

/**
 * 把 JSON 读取为 [ImportDraft]。
 *
 * [readDraft] 读取 schemaVersion 1 的草稿；[readExternal] 读取外部课表 JSON
 * （对象或课程数组）。两条路线产出同一种中间态 [ImportDraft]。
 *
 * [readCourse] 是单节课程映射。
 */
object ImportCodec {

    fun readDraft(obj: Map<String, Any?>): ImportDraft {
        // A missing schemaVersion counts as 1. Any other value fails the check with an
        // IllegalStateException.
        val version = intOf(obj, "schemaVersion") ?: 1
        check(version == 1) { "schemaVersion 目前只支持 1" }
        // Drafts always get a default base config and strict parsing.
        return build(
            obj = obj,
            source = ImportSource.fromWire(strOf(obj, "source")),
            base = ImportBaseConfig(),
            strict = true,
        )
    }

    fun readExternal(
        text: String,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean,
    ): ImportDraft {
        val stripped = ShareCode.stripCodeFence(text)
        // Only text whose first character is "[" after fence stripping takes the array path;
        // anything else is parsed as an object.
        if (stripped.startsWith("[")) {
            val arr = ImportJson.parseArray(stripped)
            return readCourseArray(arr, source, base, strict)
        }
        val obj = ImportJson.parseObject(stripped)
        return build(obj, source, base, strict)
    }

    /**
     * 课程数组形式。节次时间、总周数与开学日期取自 [base]，学期取第一个带 term 的元素。
     */
    fun readCourseArray(
        arr: List<Any?>,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean,
    ): ImportDraft {
        val courses = arr.mapNotNull { asObject(it) }.map {
            readCourse(it, totalWeeks = base.totalWeeks, strict = strict, plan = base.bigSectionPlan)
        }
        // The term comes from the first element that carries a term string, in array order; if
        // none does, base.term is used.
        val terms = arr.mapNotNull { asObject(it)?.let { cell -> strOf(cell, "term") } }
        return ImportDraft(
            source = source,
            courses = courses,
            periods = base.periods,
            totalWeeks = base.totalWeeks,
            semesterStart = base.semesterStart,
            term = terms.firstOrNull() ?: base.term,
        )
    }

    private fun build(
        obj: Map<String, Any?>,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean,
    ): ImportDraft {
        // Config is looked up under scheduleConfig, then config, then the root object itself, so a
        // flat JSON with totalWeeks at the top level still resolves.
        val config = objOf(obj, "scheduleConfig") ?: objOf(obj, "config") ?: obj
        val totalWeeks = intOf(config, "totalWeeks")
            ?: intOf(config, "semesterTotalWeeks")
            ?: intOf(obj, "totalWeeks")
            ?: base.totalWeeks
        val periods = readPeriods(obj, base, strict)
        // Courses are read with the resolved totalWeeks rather than base.totalWeeks. A missing
        // courses key gives an empty list.
        val courses = (arrOf(obj, "courses") ?: emptyList())
            .mapNotNull { asObject(it) }
            .map { readCourse(it, totalWeeks = totalWeeks, strict = strict, plan = base.bigSectionPlan) }
        val semesterStart = firstStrOf(config, "semesterStart", "semesterStartDate", "termStartDate")
            ?: firstStrOf(obj, "semesterStart", "semesterStartDate")
            ?: base.semesterStart
        val term = strOf(obj, "term") ?: base.term
        // Non-string entries in warnings are silently dropped.
        val warnings = (arrOf(obj, "warnings") ?: emptyList()).mapNotNull { it as? String }
        return ImportDraft(
            source = source,
            courses = courses,
            periods = periods,
            totalWeeks = totalWeeks,
            semesterStart = semesterStart,
            term = term,
            warnings = warnings,
        )
    }

    private fun readPeriods(
        obj: Map<String, Any?>,
        base: ImportBaseConfig,
        strict: Boolean,
    ): List<ImportPeriod> {
        // Unlike build, only scheduleConfig is searched here, not config. After that come root
        // periods, then root timeSlots.
        val config = objOf(obj, "scheduleConfig")
        val node = (config?.let { arrOf(it, "periods") })
            ?: arrOf(obj, "periods")
            ?: arrOf(obj, "timeSlots")
        // A missing number becomes 0, which puts the period into the appended tail below. Missing
        // times become empty strings.
        val parsed = node?.mapNotNull { asObject(it) }?.map { v ->
            ImportPeriod(
                number = firstIntOf(v, "number", "index") ?: 0,
                startTime = (strOf(v, "startTime") ?: "").trim(),
                endTime = (strOf(v, "endTime") ?: "").trim(),
            )
        }.orEmpty()

        // Times are compared as plain strings, which orders them correctly for equal-width values
        // such as "08:00" before "08:45". A period with an empty time is never treated as invalid.
        val invalid = parsed.firstOrNull { p ->
            p.startTime.isNotEmpty() && p.endTime.isNotEmpty() && p.endTime <= p.startTime
        }
        // Strict mode throws on the first invalid period; lenient mode drops it in the next step
        // instead.
        if (invalid != null && strict) {
            throw IllegalStateException("第 ${invalid.number} 节结束时间必须晚于开始时间")
        }
        val usable = parsed.filter { p ->
            p.startTime.isEmpty() || p.endTime.isEmpty() || p.endTime > p.startTime
        }

        // 导入的节次按编号覆盖基础配置，编号 <= 0 的追加在末尾。
        val byNumber = (base.periods.associateBy { it.number }) +
            usable.filter { it.number > 0 }.associateBy { it.number }
        // Imported entries replace base entries with the same number because the right-hand side
        // of + wins. Example: base 1..4 plus imported 2, 5 and a period numbered 0 gives 1,
        // imported 2, 3, 4, 5, then the 0 entry.
        val resolved = byNumber.values.sortedBy { it.number} +
            usable.filter { it.number <= 0 }
        return resolved.ifEmpty { base.periods }
    }

    /** 单节课程映射。[plan] 传给节次表达式解析。 */
    fun readCourse(
        cell: Map<String, Any?>,
        totalWeeks: Int,
        strict: Boolean,
        plan: BigSectionPlan? = null,
    ): ImportCourse {
        // 星期可能是字符串，也可能是整数。
        val dayWire = firstStrOf(cell, "day", "weekday", "星期", "week")
            ?: intOf(cell, "day")?.toString()
        val range = readSectionRange(cell, strict = strict, plan = plan)
        val weeksNode = cell["weeks"] ?: cell["周次"] ?: cell["上课周次"]
        return ImportCourse(
            name = (firstStrOf(cell, "name", "courseName", "课程名称", "课程") ?: "").trim(),
            teacher = (firstStrOf(cell, "teacher", "教师", "老师") ?: "").trim(),
            position = (firstStrOf(cell, "position", "location", "教室", "地点") ?: "").trim(),
            day = when {
                // Strict mode needs a numeric day string; otherwise InvalidImportReader.strictDay
                // decides the outcome.
                strict -> dayWire?.trim()?.toIntOrNull() ?: InvalidImportReader.strictDay(cell)
                else -> ImportWeeks.parseWeekday(dayWire) ?: InvalidImportReader.lenientDay()
            },
            startSection = range?.first ?: 0,
            endSection = range?.second ?: 0,
            weeks = if (strict) weekValuesStrict(weeksNode) else weekValuesOf(weeksNode, totalWeeks),
            parity = if (strict) ImportWeekParity.ALL.parseStrict(
                firstStrOf(cell, "weekParity", "parity", "单双周"),
            ) ?: ImportWeekParity.ALL
            else ImportWeekParity.ALL.parseLenient(
                firstStrOf(cell, "weekParity", "parity", "单双周"),
            ),
            note = firstStrOf(cell, "note", "remark", "备注")?.trim()?.takeIf { it.isNotEmpty() },
            customStartTime = firstStrOf(cell, "customStartTime", "startTime")?.trim()?.takeIf { it.isNotEmpty() },
            customEndTime = firstStrOf(cell, "customEndTime", "endTime")?.trim()?.takeIf { it.isNotEmpty() },
            periodTimes = firstStrOf(cell, "periodTimes", "customPeriodTimes")?.trim()?.takeIf { it.isNotEmpty() },
            originalPeriodTimes = firstStrOf(cell, "originalPeriodTimes")
                ?.trim()?.takeIf { it.isNotEmpty() && it != "~" },
            placeholder = boolOf(cell, "placeholder"),
        )
    }

    /** periods 数组取最小 / 最大值；否则用起止节次或节次表达式。 */
    fun readSectionRange(
        cell: Map<String, Any?>,
        strict: Boolean,
        plan: BigSectionPlan? = null,
    ): Pair<Int, Int>? {
        // A periods array takes precedence over startSection/endSection and the section text.
        // Example: [3, "1", "x"] yields (1, 3).
        arrOf(cell, "periods")?.let { nodes ->
            val values = nodes.mapNotNull { n ->
                when (n) {
                    is Number -> n.toInt()
                    null -> null
                    else -> n.toString().trim().toIntOrNull()
                }
            }
            // If no entry parses as an integer, the lookup falls through to the start and end
            // fields.
            if (values.isNotEmpty()) return values.min() to values.max()
        }
        val start = intOf(cell, "startSection")
        val end = intOf(cell, "endSection")
        // Reversed bounds are normalized, so start 4 with end 2 gives (2, 4).
        if (start != null && end != null) return minOf(start, end) to maxOf(start, end)
        // A start without an end means a single section. An end alone is ignored and the lookup
        // moves on to the text.
        if (start != null) return start to start
        // With no section text the result is null, and readCourse then stores 0 for both bounds.
        val text = firstStrOf(cell, "section", "sections", "节次", "上课节次") ?: return null
        return ImportWeeks.parseSectionExpression(text, strict = strict, plan = plan)
    }
}
