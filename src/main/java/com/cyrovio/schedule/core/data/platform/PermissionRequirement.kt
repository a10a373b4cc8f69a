package com.cyrovio.schedule.core.data.platform

/**
 * 一项权限需求。
 *
 * @property key 权限唯一键
 * @property label 展示名（中文）
 * @property purpose 用途（中文，矩阵展示）
 * @property risk 风险档
 * @property requiredFor 此权限对接的能力集
 * @property fallback 缺失功能（中文，矩阵"缺失时功能"列）
 */
data class PermissionRequirement(
    val key: String,
    val label: String,
    val purpose: String,
    val risk: PermissionRisk,
    val requiredFor: Set<PlatformCapability> = emptySet(),
    val fallback: String = "",
)
