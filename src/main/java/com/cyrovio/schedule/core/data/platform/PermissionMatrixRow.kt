package com.cyrovio.schedule.core.data.platform

/**
 * 权限 × 能力 矩阵的一行：每项权限对各能力的可用状态。
 */
data class PermissionMatrixRow(
    val permission: PermissionRequirement,
    /** 能力 → 此权限在该能力上的状态。 */
    val states: Map<PlatformCapability, CapabilityStatus>,
) {
    /** 本权限满足（可用）的能力数量。 */
    val availableCount: Int get() = states.count { it.value == CapabilityStatus.AVAILABLE }

    /** 是否有阻塞。 */
    val hasBlocked: Boolean get() = states.values.any { it.blocked }
}
