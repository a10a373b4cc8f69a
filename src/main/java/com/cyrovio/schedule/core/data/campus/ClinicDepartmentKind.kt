/*
 * Enumerates the kinds of clinic department, each paired with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class ClinicDepartmentKind(val label: String) {
    GENERAL("全科"),
    DENTAL("口腔科"),
    DERMATOLOGY("皮肤科"),
    OPHTHALMOLOGY("眼科"),
    ENT("耳鼻喉科"),
    PSYCH("心理中心"),
    ORTHOPEDIC("骨科"),
    GYNECOLOGY("妇科"),
    TCM("中医科"),
    VACCINE("预防接种"),
}
