package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.network.ApiClient

/**
 * Dorm sign-in client that AhutCore builds and ScheduleRepository carries. No caller uses a member
 * of it: the dorm sign-in requests themselves are AppApi's (`dormSignLogin`, `proxy-sign`...).
 */
class DormSignApi(val apiClient: ApiClient)
