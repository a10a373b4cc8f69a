package com.cyrovio.schedule.core.data.campus

/** 校园活动聚合快照。 */
data class ActivitySnapshot(
    val activities: List<CampusActivity>,
    val clubs: List<Club>,
    val signups: List<SignupRecord>,
    val totalCredit: Double,
)
