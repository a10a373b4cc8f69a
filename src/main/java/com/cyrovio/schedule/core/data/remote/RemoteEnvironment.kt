package com.cyrovio.schedule.core.data.remote

/** 端点所属环境；[EndpointRegistry] 按当前环境筛选可用端点。 */
enum class RemoteEnvironment(val label: String) {
    Production("正式"),
    Staging("预发布"),
    Local("本地"),
}
