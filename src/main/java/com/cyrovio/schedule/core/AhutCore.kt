/*
 * Builds the app's whole object graph by hand when constructed: preferences first, then network
 * plumbing and API clients, then local stores, and finally the sync manager and repository that
 * combine them. Most parts share the one AppPreferences instance, and every store that depends on
 * SemesterStore receives the same object. Kotlin runs property initializers top to bottom and
 * rejects reading a property declared further down, so each dependency must stay above its users.
 */
package com.cyrovio.schedule.core

import android.content.Context
import com.cyrovio.schedule.core.data.AutoSyncManager
import com.cyrovio.schedule.core.data.BackgroundStore
import com.cyrovio.schedule.core.data.CourseStore
import com.cyrovio.schedule.core.data.DonateStore
import com.cyrovio.schedule.core.data.DormSignApi
import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.LifeServiceApi
import com.cyrovio.schedule.core.data.MessageStore
import com.cyrovio.schedule.core.data.MultiSchedule
import com.cyrovio.schedule.core.data.PushSync
import com.cyrovio.schedule.core.data.ScheduleBackup
import com.cyrovio.schedule.core.data.ScheduleRepository
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.data.school.SchoolProfileStore
import com.cyrovio.schedule.core.device.DeviceInfo
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.network.MarketplaceApi
import com.cyrovio.schedule.core.network.PointsApi
import com.cyrovio.schedule.core.network.ServerEndpoints
import com.cyrovio.schedule.core.network.XxtApi
import com.cyrovio.schedule.core.storage.AppPreferences

/**
 * 手动依赖注入容器，直接构造各 Store/Api/Manager。
 *
 * 对外暴露：
 *  - [prefs] 最底层的本地持久化
 *  - [endpoints]/[apiClient] 网络基础设施
 *  - 各类 Api（[jwApi]/[appApi]/[pointsApi] 等）：真正发请求的客户端
 *  - 各类 Store（[courseStore]/[semesterStore]/[messageStore] 等）：本地数据缓存
 *  - [repository]：ScheduleRepository
 *  - [autoSync]：自动同步管理器
 */
class AhutCore(context: Context) {
    /**
     * Created first because nearly every later component takes it as a constructor argument.
     */
    val prefs = AppPreferences(context)
    val endpoints = ServerEndpoints(prefs)
    val deviceInfo = DeviceInfo(context, prefs)
    /**
     * Besides holding the client here, also stores it in AppRuntime.api, so code without access to
     * this container reaches the same instance.
     */
    val apiClient = ApiClient(deviceInfo).also { com.cyrovio.schedule.AppRuntime.api = it }
    val appApi = AppApi(apiClient, endpoints, deviceInfo, prefs)
    val xxtApi = XxtApi(apiClient, endpoints, prefs)
    val pointsApi = PointsApi(apiClient, endpoints, deviceInfo)
    val marketplaceApi = MarketplaceApi(apiClient, endpoints, deviceInfo, prefs)

    val semesterStore = SemesterStore(prefs)
    val courseStore = CourseStore(prefs, semesterStore)
    val holidayStore = HolidayStore(prefs, semesterStore)
    val multiSchedule = MultiSchedule(prefs, courseStore, semesterStore)
    val backup = ScheduleBackup(prefs)
    val backgroundStore = BackgroundStore(context, prefs)
    val jwApi = JwApi(apiClient, prefs)
    val dormSignApi = DormSignApi(apiClient)
    val lifeServiceApi = LifeServiceApi(apiClient, prefs)
    /**
     * The key lambda joins the current API base and the logged-in student id with a NUL character;
     * it reads both only when called, and with no user the id part is left empty.
     */
    val messageStore = MessageStore(prefs) { "${endpoints.getApiBase()}\u0000${prefs.getUser()?.studentId.orEmpty()}" }
    val pushSync = PushSync(prefs, messageStore)
    val schoolStore = SchoolProfileStore(prefs)
    val donateStore = DonateStore(prefs)
    val autoSync = AutoSyncManager(prefs, courseStore, semesterStore, jwApi, appApi, messageStore)
    val repository = ScheduleRepository(prefs, courseStore, semesterStore, holidayStore, jwApi, dormSignApi, appApi)
}
