/*
 * Holds a polyline's points as one flat list of Float values.
 */
package com.cyrovio.schedule.compose.uikit

data class DsIconPolyline(val points: List<Float>)
