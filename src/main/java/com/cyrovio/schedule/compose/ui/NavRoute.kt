package com.cyrovio.schedule.compose.ui

/**
 * implemented stays false unless a route sets it explicitly.
 */
data class NavRoute(
    val id: String,
    val title: String,
    val implemented: Boolean = false,
    /** 是否可由底栏 / 菜单直接进入。 */
    val bottom: Boolean = false,
)
