package com.cyrovio.schedule.core.network

import org.json.JSONObject

/** 服务器上本人的晚寝签到资料（profile）：校区、楼栋、房间、通知邮箱与签到时段起点。 */
data class AppDormRemoteState(
    val campusId: String,
    val building: String,
    val room: String,
    val email: String,
    val signWindowStart: String,
) {
    companion object {
        fun of(result: AppApi.DormSignResult, campusId: String): AppDormRemoteState {
            val p = result.profile ?: JSONObject()
            return AppDormRemoteState(
                campusId = p.optString("campusId").ifEmpty { campusId },
                building = p.optString("building"),
                room = p.optString("room"),
                email = p.optString("email"),
                signWindowStart = result.meta?.signWindowStart.orEmpty(),
            )
        }
    }
}

/** 楼栋目录中的一项。 */
data class AppDormBuilding(val id: String, val name: String)
