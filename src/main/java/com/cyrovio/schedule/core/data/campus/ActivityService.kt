package com.cyrovio.schedule.core.data.campus

/** 当前用户的标识。 */
const val SELF_USER = "me"
