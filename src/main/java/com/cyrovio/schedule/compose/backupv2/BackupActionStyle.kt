package com.cyrovio.schedule.compose.backupv2

/**
 * 备份/恢复动作条目的视觉样式。
 */
internal enum class BackupActionStyle { Primary, Soft, Danger }
