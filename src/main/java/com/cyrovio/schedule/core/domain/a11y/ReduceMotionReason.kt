package com.cyrovio.schedule.core.domain.a11y

/** 触发 reduceMotion 的原因（用于诊断） */
enum class ReduceMotionReason { None, SystemSetting, BatterySaver, DataSaver, LowEndDevice, FrameBudget, UserPreference }
