/*
 * Categories of emergency contact, each carrying a Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class EmergencyKind(val label: String) {
    POLICE("报警"),
    MEDICAL("急救"),
    FIRE("火警"),
    SECURITY("校园安保"),
    CAMPUS("校方值班"),
    SERVICE("后勤服务"),
}
