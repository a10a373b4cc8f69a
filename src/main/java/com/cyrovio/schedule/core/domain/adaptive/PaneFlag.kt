package com.cyrovio.schedule.core.domain.adaptive

/**
 * 入栈标记。
 */
enum class PaneFlag { Root, Pinned, Transient }
