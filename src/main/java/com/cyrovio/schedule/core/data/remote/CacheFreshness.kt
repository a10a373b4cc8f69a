/*
 * Four cache freshness states, each carrying a display label.
 */
package com.cyrovio.schedule.core.data.remote

enum class CacheFreshness(val label: String) { Fresh("新鲜"), Stale("陈旧"), Expired("过期"), Missing("未命中") }
