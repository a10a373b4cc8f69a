package com.cyrovio.schedule.core.domain.a11y

/** 缓动强度。 */
enum class EasingStrength { None, Weak, Medium, Strong }
