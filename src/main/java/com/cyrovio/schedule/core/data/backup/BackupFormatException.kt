package com.cyrovio.schedule.core.data.backup

/**
 * 备份包解析 / 校验失败。
 *
 * [message] 携带面向用户的具体原因（格式、版本、路径、SHA-256 校验和等）。
 */
class BackupFormatException(message: String) : RuntimeException(message)
