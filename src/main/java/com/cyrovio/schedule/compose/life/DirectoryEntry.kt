/*
 * Holds one directory entry and decides whether it fits a search keyword; category and phone are
 * not searched.
 */
package com.cyrovio.schedule.compose.life

/** 生活圈子目录条目 */
data class DirectoryEntry(
    val id: String,
    val name: String,
    val category: DirectoryCategory,
    /** 所在位置 */
    val location: String,
    /** 开放时间描述 */
    val openHours: String,
    val phone: String = "",
    val description: String = "",
    val tags: List<String> = emptyList()
) {
    /**
     * Trims the keyword, so a blank keyword matches every entry; otherwise any case-insensitive
     * hit in name, location, description or a tag matches, e.g. " gym " finds tag "Gym".
     */
    fun matches(keyword: String): Boolean {
        val key = keyword.trim()
        if (key.isEmpty()) return true
        return name.contains(key, ignoreCase = true) ||
            location.contains(key, ignoreCase = true) ||
            description.contains(key, ignoreCase = true) ||
            tags.any { it.contains(key, ignoreCase = true) }
    }
}
