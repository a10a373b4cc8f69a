/*
 * Draws one lazy-list row by taking the doctor at the given index and wrapping ClinicDoctorContent
 * for it in a CampusCard, padded 16 dp on each side and 3 dp above and below.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.data.campus.ClinicDoctor

@Composable
fun LazyItemScope.ClinicDoctorItem(
    clinicDoctors: List<ClinicDoctor>,
    index: Int,
) {
    // Plain list indexing, so an index outside clinicDoctors throws IndexOutOfBoundsException.
    val doctor = clinicDoctors[index]
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CampusCard(
            content = { ClinicDoctorContent(doctor) },
        )
    }
}
