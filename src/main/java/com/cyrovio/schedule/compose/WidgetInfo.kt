package com.cyrovio.schedule.compose

/**
 * One widget of the widget guide (WidgetGuideScreen): title, usage text and how many bars its preview draws.
 */
data class WidgetInfo(
    val title: String,
    val usage: String,
    val rows: Int
)
