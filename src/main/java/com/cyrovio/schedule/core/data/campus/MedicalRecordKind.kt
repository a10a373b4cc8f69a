/*
 * Kinds of medical record, each paired with a display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class MedicalRecordKind(val label: String) {
    OUTPATIENT("门诊"),
    EXAMINATION("检查"),
    LAB_TEST("检验"),
    VACCINATION("疫苗"),
    HEALTH_CHECK("体检"),
    EMERGENCY("急诊")
}
