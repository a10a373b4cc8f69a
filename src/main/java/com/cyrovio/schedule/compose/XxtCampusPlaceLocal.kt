/*
 * Private record of a campus place with coordinates and an approx flag.
 */
package com.cyrovio.schedule.compose

private data class XxtCampusPlaceLocal(val campus: String, val name: String, val latitude: Double, val longitude: Double, val approx: Boolean)
