package com.cyrovio.schedule.core.data.campus

/** 公告级别。 */
enum class BulletinLevel(val label: String) { INFO("通知"), NOTICE("提醒"), WARNING("预警"), CRITICAL("紧急") }
