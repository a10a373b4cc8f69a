package com.cyrovio.schedule.compose.school

import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.data.school.LegacyScheduleState
import com.cyrovio.schedule.core.data.school.SchoolCatalog
import com.cyrovio.schedule.core.data.school.SchoolProfile
import com.cyrovio.schedule.core.data.school.SchoolRules
import com.cyrovio.schedule.core.data.school.schemeFromSlots
import com.cyrovio.schedule.core.model.SUMMER_TIME_SLOTS
import com.cyrovio.schedule.core.model.WINTER_TIME_SLOTS
import java.time.LocalDate

/** 当前选中的学校档案（内置或自定义）；没选过时为 null。 */
fun currentSchoolProfile(vm: AppViewModel): SchoolProfile? {
    val store = vm.core.schoolStore
    val id = store.selectedProfileId() ?: return null
    return SchoolCatalog.merge(store.customProfiles()).firstOrNull { it.id == id }
}

/** 迁移计划要看的本机现状。 */
fun legacyStateOf(vm: AppViewModel): LegacyScheduleState {
    val school = vm.core.schoolStore
    val courseStore = vm.repo.courseStore
    val sem = vm.repo.semesterStore
    return LegacyScheduleState(
        hasProfile = school.hasProfile(),
        profileId = school.selectedProfileId(),
        manualSlots = if (courseStore.hasCustomTimeSlots()) courseStore.timeSlots() else emptyList(),
        semesterStart = sem.semesterStart(),
        totalWeeks = sem.totalWeeks(),
        schemaVersion = school.schemaVersion(),
    )
}

/** 「新建自定义」的起点：安工大默认作息的副本。 */
fun newCustomProfile(): SchoolProfile = SchoolProfile(
    id = "custom-${System.currentTimeMillis()}",
    name = "我的学校",
    summer = schemeFromSlots("summer", "夏季作息", SUMMER_TIME_SLOTS),
    winter = schemeFromSlots("winter", "冬季作息", WINTER_TIME_SLOTS),
)

/**
 * 套用学校档案：记下选中的学校；[applyTimeTemplate] 时把今天生效的那套作息写进作息时间，并按档案的
 * 夏 / 冬起始日自动换季；[applySettings] 时把学期周数改成档案的。返回给用户看的结果。
 */
fun applySchoolProfile(vm: AppViewModel, profile: SchoolProfile, applyTimeTemplate: Boolean, applySettings: Boolean): String {
    val school = vm.core.schoolStore
    val courseStore = vm.repo.courseStore
    school.selectProfile(profile.id)
    val parts = mutableListOf<String>()
    if (applyTimeTemplate) {
        val scheme = SchoolRules.effectiveScheme(profile, LocalDate.now())
        courseStore.saveTimeSlots(scheme.slots)
        school.setAppliedSchemeId(scheme.id)
        val summer = profile.summer.seasonStart
        val winter = profile.winter.seasonStart
        if (summer != null && winter != null) {
            courseStore.saveTimeModeSettings(CourseStore.TimeModeSettings(true, summer, winter))
            courseStore.clearForcedTimeMode()
        }
        parts += "${scheme.label} ${scheme.sectionCount} 节"
    }
    if (applySettings) {
        vm.repo.semesterStore.setTotalWeeks(profile.termWeeks)
        parts += "每学期 ${profile.termWeeks} 周"
    }
    vm.bumpData()
    return "已套用「${profile.name}」" + if (parts.isEmpty()) "" else "：" + parts.joinToString("，")
}

/** 换季：选过学校并套用过作息，且今天生效的作息与上次写入的不同，就把新的一套写进作息时间。 */
fun AppViewModel.syncSchoolProfileSeason() {
    val profile = currentSchoolProfile(this) ?: return
    val scheme = SchoolRules.effectiveScheme(profile, LocalDate.now())
    val applied = core.schoolStore.appliedSchemeId() ?: return
    if (applied == scheme.id) return
    repo.courseStore.saveTimeSlots(scheme.slots)
    core.schoolStore.setAppliedSchemeId(scheme.id)
    bumpData()
}
