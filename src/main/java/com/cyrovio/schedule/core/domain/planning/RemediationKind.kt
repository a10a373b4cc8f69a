/*
 * Labels remediation as retaking a failed course or filling a module's credit gap.
 */
package com.cyrovio.schedule.core.domain.planning

enum class RemediationKind(val label: String) {
    FAILED_COURSE(label = "重修不及格"),
    MODULE_GAP(label = "补学分缺口"),
}
