package com.cyrovio.schedule.core.data.remote

/** JSON 解析失败。 */
class JsonParseException(message: String) : Exception(message)
