package com.cyrovio.schedule.compose.school

import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.core.data.school.SchoolCatalog
import com.cyrovio.schedule.core.data.school.SchoolRules
import java.time.LocalDate

/**
 * 启动时按当天季节套用所选学校的作息方案（夏季 / 冬季）：季节窗切换后才写入作息节次，
 * 并记下已套用的方案（「学校 id:方案 id」），同一季节内不重复写。未选学校时什么也不做。
 */
fun AppViewModel.syncSchoolProfileSeason(today: LocalDate = LocalDate.now()) {
    val store = core.schoolStore
    val id = store.selectedProfileId() ?: return
    val profile = SchoolCatalog.merge(store.customProfiles()).firstOrNull { it.id == id } ?: return
    val scheme = SchoolRules.effectiveScheme(profile, today)
    val key = "${profile.id}:${scheme.id}"
    if (store.appliedSchemeId() == key || scheme.slots.isEmpty()) return
    core.courseStore.saveTimeSlots(scheme.slots)
    store.setAppliedSchemeId(key)
    bumpData()
}
