package com.cyrovio.schedule.core.domain.a11y

/** 用户手动偏好：跟随系统 / 强制完整 / 强制减弱 */
enum class MotionUserPreference { FollowSystem, AlwaysFull, Reduce }
