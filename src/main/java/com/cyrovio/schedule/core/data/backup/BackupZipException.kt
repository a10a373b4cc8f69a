package com.cyrovio.schedule.core.data.backup

/**
 * 备份 zip 载体校验失败（结构坏、路径非法、重复、清单缺失或不匹配），
 * **整份备份文件拒收**。消息面向用户。
 */
public class BackupZipException(message: String) : RuntimeException(message)
