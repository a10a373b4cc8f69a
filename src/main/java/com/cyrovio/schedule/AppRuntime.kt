package com.cyrovio.schedule

import com.cyrovio.schedule.core.network.ApiClient

/**
 * 进程内共用的运行时对象。AhutCore 构造时登记它的 [ApiClient]，供手里没有 AhutCore 的代码
 * （如分享页的直链下载）使用。
 */
object AppRuntime {
    lateinit var api: ApiClient
}
