/*
 * Checks a SchoolProfile against fixed limits and returns readable problem messages, where an
 * empty list means the profile passes. validate covers the name, id, region, note and term weeks,
 * runs validateSlots on both the summer and winter timetables, and then requires matching section
 * counts. Messages are collected instead of stopping at the first one, so a single bad slot can
 * produce several entries.
 */
package com.cyrovio.schedule.core.data.school

import com.cyrovio.schedule.core.model.TimeSlot

/**
 * 档案通不通常识的关口：检查名称、标识、学期周数和两套作息。
 */
object SchoolProfileValidator {

    const val MAX_SECTIONS = 16
    const val MAX_NAME = 30
    const val MAX_NOTE = 200
    const val MIN_TERM_WEEKS = 1
    const val MAX_TERM_WEEKS = 30

    /** 档案 id 只放行小写字母、数字和短横线。 */
    private val ID_PATTERN = Regex("^[a-z0-9][a-z0-9-]{0,40}$")

    /** 通不过的原因清单；空就是没问题。 */
    fun validate(profile: SchoolProfile): List<String> {
        val problems = mutableListOf<String>()

        // The name is trimmed before its checks, but region and note lengths are measured
        // untrimmed.
        val name = profile.name.trim()
        if (name.isEmpty()) problems += "学校名称不能为空"
        else if (name.length > MAX_NAME) problems += "学校名称不能超过 $MAX_NAME 个字"

        when {
            // `when` takes the first matching branch, so a blank id gets only the empty message.
            // The pattern needs a leading letter or digit and 1–41 characters in total, so "-abc"
            // fails.
            profile.id.isBlank() -> problems += "学校标识不能为空"
            !ID_PATTERN.matches(profile.id) -> problems += "学校标识只能包含小写字母、数字和短横线"
        }

        if (profile.region.length > MAX_NAME) problems += "地区名称不能超过 $MAX_NAME 个字"
        if (profile.note.length > MAX_NOTE) problems += "备注不能超过 $MAX_NOTE 个字"

        // The range is inclusive: 1 and 30 pass, while 0 and 31 fail.
        if (profile.termWeeks !in MIN_TERM_WEEKS..MAX_TERM_WEEKS) {
            problems += "学期周数必须在 $MIN_TERM_WEEKS 到 $MAX_TERM_WEEKS 之间"
        }

        problems += validateSlots(profile.summer.slots, "夏季")
        problems += validateSlots(profile.winter.slots, "冬季")

        // This compares the declared sectionCount fields, not the sizes of the slot lists.
        if (profile.summer.sectionCount != profile.winter.sectionCount) {
            problems += "冬夏两套作息的节数必须一致" +
                "（当前 ${profile.summer.sectionCount} / ${profile.winter.sectionCount}）"
        }

        // 需要校园网 / VPN 却没填教务门户域名，也没用统一身份认证时提示一句。
        if (profile.login.vpnRequired && profile.login.portalHost.isBlank() &&
            !profile.login.unifiedIdentity
        ) {
            // This hint is added to the same problem list, so isValid returns false and importPack
            // skips such a profile.
            problems += "已勾选「需校园网 / VPN」，建议同时填写教务门户域名，便于导入课表时提示"
        }

        return problems
    }

    fun isValid(profile: SchoolProfile): Boolean = validate(profile).isEmpty()

    fun validateSlots(slots: List<TimeSlot>, label: String): List<String> {
        val problems = mutableListOf<String>()
        // An empty list returns at once, skipping every other slot check.
        if (slots.isEmpty()) {
            problems += "$label 作息至少要有 1 节课"
            return problems
        }
        if (slots.size > MAX_SECTIONS) {
            problems += "$label 作息的节次不能超过 $MAX_SECTIONS 节"
        }

        for (slot in slots) {
            if (slot.number <= 0) problems += "$label 作息的节次编号必须从 1 开始"
            if (!isClock(slot.startTime)) problems += "$label 第 ${slot.number} 节的开始时间格式应为 HH:MM"
            if (!isClock(slot.endTime)) problems += "$label 第 ${slot.number} 节的结束时间格式应为 HH:MM"
            // Start and end are compared as strings, i.e. in lexicographic order.
            if (isClock(slot.startTime) && isClock(slot.endTime) &&
                slot.startTime >= slot.endTime
            ) {
                problems += "$label 第 ${slot.number} 节的开始时间必须早于结束时间"
            }
            if ((slot.alias?.length ?: 0) > MAX_NAME) {
                problems += "$label 第 ${slot.number} 节的别名不能超过 $MAX_NAME 个字"
            }
        }

        val numbers = slots.map { it.number }
        // Numbers must equal position + 1. For [1, 2, 4], index 2 expects 3 and adds a message. A
        // slot numbered 0 is reported both here and above.
        numbers.forEachIndexed { index, n ->
            if (n != index + 1) {
                problems += "$label 作息的节次必须从 1 开始连续编号（第 ${index + 1} 节能是 $n）"
            }
        }

        // 各节的时间须按节次顺序递增：每节开始不早于上一节结束。
        var previousEnd: String? = null
        for (slot in slots) {
            // Slots with a malformed time are skipped and don't update previousEnd, so the next
            // slot is compared with the last well-formed one.
            if (!isClock(slot.startTime) || !isClock(slot.endTime)) continue
            val start = clockToMinutes(slot.startTime)
            val end = clockToMinutes(slot.endTime)
            if (end <= start) {
                problems += "$label 第 ${slot.number} 节的结束时间必须晚于开始时间"
            }
            // A start equal to the previous end is allowed: 08:45 after an 08:45 end passes.
            if (previousEnd != null && start < clockToMinutes(previousEnd)) {
                problems += "$label 第 ${slot.number} 节开始时间早于上一节结束时间，" +
                    "节次顺序应递增"
            }
            // previousEnd advances even when this slot was just flagged for ending before it
            // starts.
            previousEnd = slot.endTime
        }

        return problems
    }
}
