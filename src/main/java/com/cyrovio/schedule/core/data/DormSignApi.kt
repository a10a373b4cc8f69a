package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.network.ApiClient

/**
 * 晚寝签到客户端的挂载点：ScheduleRepository 持有它；晚寝签到的各项请求（登录、云端自动签、
 * 代签、邮箱提醒）都在 AppApi 的 `/api/public/dorm-sign/...` 上。
 */
class DormSignApi(private val client: ApiClient)
