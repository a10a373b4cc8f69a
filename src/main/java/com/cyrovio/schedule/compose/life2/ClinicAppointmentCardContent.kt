/*
 * Renders one clinic appointment as card content inside a caller's Column. A top row pairs a
 * weighted text column with nothing else; the column holds the department name with a state badge,
 * then date, start time and doctor, and then optional symptom and serial-number lines. For
 * CONFIRMED or PENDING appointments a cancel button follows below the row. The card reads only the
 * held appointment, and its one output is the appointment id passed to onCancel.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.AppointmentState
import com.cyrovio.schedule.core.data.campus.ClinicAppointment
import com.cyrovio.schedule.core.data.campus.minuteText

private class ClinicAppointmentCardContent(
    private val appointment: ClinicAppointment,
    private val onCancel: (String) -> Unit
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.CampusCard() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives this column all row width left over.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight with fill = false lets a long name shrink and truncate to one line so
                    // the badge keeps its space, while a short name takes only its own width.
                    DsText(
                        text = appointment.departmentName,
                        style = DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W700),
                        modifier = Modifier.weight(1f, fill = false),
                        maxLines = 1
                    )
                    Spacer(Modifier.width(6.dp))
                    DsBadge(
                        appointment.state.label,
                        when(appointment.state){
                            AppointmentState.CONFIRMED -> DsBadgeKind.Success
                            AppointmentState.PENDING -> DsBadgeKind.Warning
                            AppointmentState.COMPLETED -> DsBadgeKind.Neutral
                            // COMPLETED and CANCELLED share the Neutral badge and differ only by
                            // label.
                            AppointmentState.CANCELLED -> DsBadgeKind.Neutral
                            AppointmentState.NO_SHOW -> DsBadgeKind.Error
                        }
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Joins date, the start time formatted by minuteText, and the doctor name on one
                // line.
                DsText(
                    "${appointment.date} ${minuteText(appointment.startMinute)} · ${appointment.doctorName}",
                    DsType.helper,
                    maxLines = 1
                )
                // The spacer sits inside the check, so an empty symptom leaves no gap.
                if(appointment.symptom.isNotEmpty()){
                    Spacer(Modifier.height(4.dp))
                    DsText(
                        "主诉：${appointment.symptom}",
                        DsType.badge.copy(color = DsColor.textPlaceholder),
                        maxLines = 2
                    )
                }
                // Zero or negative serial numbers hide the whole line, spacer included.
                if (appointment.serialNumber > 0) {
                    Spacer(Modifier.height(4.dp))
                    DsText(
                        "就诊序号 ${appointment.serialNumber}",
                        DsType.badge.copy(color = DsColor.primary),
                        maxLines = 1
                    )
                }
            }
        }
        // Only appointments that are still active can be cancelled
        if(appointment.state == AppointmentState.CONFIRMED || appointment.state == AppointmentState.PENDING){
            Spacer(Modifier.height(8.dp))
            // The callback gets only the id, so the receiver must look up the appointment itself.
            CampusActionButton(
                "取消预约",
                onClick = {onCancel(appointment.id)},
                tone = CampusButtonTone.Error
            )
        }
    }
}
