package com.cyrovio.schedule.core.network

// body 为空时的默认值
private const val EMPTY_BODY = ""
