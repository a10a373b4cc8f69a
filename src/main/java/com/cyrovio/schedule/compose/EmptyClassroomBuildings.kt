/*
 * Fetches a campus's buildings into Compose state after ClassroomLogic filters and orders them,
 * and sets campusError when none come back or the fetch fails.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.data.ClassroomLogic
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException

internal suspend fun loadEmptyClassroomBuildings(
    jw: JwApi,
    fallbackName:String,
    campus:MutableState<JwApi.CascadeOption?>,

    buildings:MutableState<List<JwApi.CascadeOption>>,
    campusError:MutableState<String>
){
    try{
        // With no campus selected, returns leaving both states unchanged.
        val c=campus.value?:return
        val list = ClassroomLogic.filterAndOrderBuildings(c.dmmc,jw.getBuildings(c.dm))
        buildings.value = list
        if(list.isEmpty()) {
            campusError.value = "「${c.dmmc}」下没有获取到教学楼，可点「重试加载」。"
        }
    }catch(e:Exception){
        buildings.value = emptyList()
        // Falls back to fallbackName if campus.value is null by the time the error is reported.
        campusError.value = "加载「${campus.value?.dmmc?:fallbackName}」教学楼失败：${(e as? ApiException)?.message?:e.message?:"未知错误"}"
    }
}
