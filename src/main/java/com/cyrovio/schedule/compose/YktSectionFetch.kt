/*
 * Returns api.fetchYKTInfo() directly, adding no handling of its own.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.LifeServiceApi

internal suspend fun yktSectionFetch(api: LifeServiceApi): LifeServiceApi.YktInfo =
        api.fetchYKTInfo()
