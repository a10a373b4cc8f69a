/*
 * Draws a fixed set of stroked line icons with Compose. ICON_NODES maps each DsIcon to shapes on a
 * 24x24 grid. DsIconImage looks up those shapes and sizes a Canvas, and drawDsIcon scales every
 * shape to that Canvas and strokes it in one tint. Path strings go through parseSvgPath, which
 * walks SVG path data with a cursor and a current point and writes Compose Path segments already
 * multiplied by the scale. It hands elliptical arc commands to drawSvgArc, which turns endpoint
 * parameters into a center, a bounding box and angles for Path.arcTo; every path is rebuilt and
 * reparsed on each draw.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Each entry lists the pieces of one icon in grid units, drawn in list order. A node can hold path
 * data, circles, rects, lines or polylines, and may hold more than one kind, as in UserCircle,
 * where one node has a path and two circles. A DsIcon with no entry here makes DsIconImage draw
 * nothing at all.
 */
private val ICON_NODES: Map<DsIcon, List<DsIconNode>> = mapOf(
    DsIcon.Activity to listOf(DsIconNode("M22 12h-2.48a2 2 0 0 0-1.93 1.46l-2.35 8.36a.25.25 0 0 1-.48 0L9.24 2.18a.25.25 0 0 0-.48 0l-2.35 8.36A2 2 0 0 1 4.49 12H2")),
    DsIcon.ArrowLeft to listOf(DsIconNode("m12 19-7-7 7-7"), DsIconNode("M19 12H5")),
    DsIcon.ArrowRight to listOf(DsIconNode("M5 12h14"), DsIconNode("m12 5 7 7-7 7")),
    DsIcon.AtSign to listOf(DsIconNode(circles = listOf(DsIconCircle(12f, 12f, 4f))), DsIconNode("M16 8v5a3 3 0 0 0 6 0v-1a10 10 0 1 0-4 8")),
    DsIcon.Bell to listOf(DsIconNode("M10.268 21a2 2 0 0 0 3.464 0"), DsIconNode("M3.262 15.326A1 1 0 0 0 4 17h16a1 1 0 0 0 .74-1.673C19.41 13.956 18 12.499 18 8A6 6 0 0 0 6 8c0 4.499-1.411 5.956-2.738 7.326")),
    DsIcon.BookMarked to listOf(DsIconNode("M10 2v8l3-3 3 3V2"), DsIconNode("M4 19.5v-15A2.5 2.5 0 0 1 6.5 2H19a1 1 0 0 1 1 1v18a1 1 0 0 1-1 1H6.5a1 1 0 0 1 0-5H20")),
    DsIcon.BookOpen to listOf(DsIconNode("M12 7v14"), DsIconNode("M3 18a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1h5a4 4 0 0 1 4 4 4 4 0 0 1 4-4h5a1 1 0 0 1 1 1v13a1 1 0 0 1-1 1h-6a3 3 0 0 0-3 3 3 3 0 0 0-3-3z")),
    DsIcon.Building2 to listOf(DsIconNode("M6 22V4a2 2 0 0 1 2-2h8a2 2 0 0 1 2 2v18Z"), DsIconNode("M6 12H4a2 2 0 0 0-2 2v6a2 2 0 0 0 2 2h2"), DsIconNode("M18 9h2a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2h-2"), DsIconNode(lines = listOf(DsIconLine(10f, 6f, 14f, 6f))), DsIconNode(lines = listOf(DsIconLine(10f, 10f, 14f, 10f))), DsIconNode(lines = listOf(DsIconLine(10f, 14f, 14f, 14f))), DsIconNode(lines = listOf(DsIconLine(10f, 18f, 14f, 18f)))),
    DsIcon.Calendar to listOf(DsIconNode("M8 2v4"), DsIconNode("M16 2v4"), DsIconNode(rects = listOf(DsIconRect(3f, 4f, 18f, 18f, 2f))), DsIconNode("M3 10h18")),
    DsIcon.CalendarDays to listOf(DsIconNode("M8 2v4"), DsIconNode("M16 2v4"), DsIconNode(rects = listOf(DsIconRect(3f, 4f, 18f, 18f, 2f))), DsIconNode("M3 10h18"), DsIconNode("M8 14h.01"), DsIconNode("M12 14h.01"), DsIconNode("M16 14h.01"), DsIconNode("M8 18h.01"), DsIconNode("M12 18h.01"), DsIconNode("M16 18h.01")),
    DsIcon.CalendarPlus to listOf(DsIconNode("M16 19h6"), DsIconNode("M16 2v4"), DsIconNode("M19 16v6"), DsIconNode("M21 12.598V6a2 2 0 0 0-2-2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h8.5"), DsIconNode("M3 10h18"), DsIconNode("M8 2v4")),
    DsIcon.ChartBar to listOf(DsIconNode("M3 3v16a2 2 0 0 0 2 2h16"), DsIconNode("M7 16h8"), DsIconNode("M7 11h12"), DsIconNode("M7 6h3")),
    DsIcon.Check to listOf(DsIconNode("M20 6 9 17l-5-5")),
    DsIcon.ChevronDown to listOf(DsIconNode("m6 9 6 6 6-6")),
    DsIcon.ChevronRight to listOf(DsIconNode("m9 18 6-6-6-6")),
    DsIcon.ChevronUp to listOf(DsIconNode("m18 15-6-6-6 6")),
    DsIcon.CircleAlert to listOf(DsIconNode(circles = listOf(DsIconCircle(12f, 12f, 10f))), DsIconNode(lines = listOf(DsIconLine(12f, 8f, 12f, 12f))), DsIconNode(lines = listOf(DsIconLine(12f, 16f, 12.01f, 16f)))),
    DsIcon.CircleCheck to listOf(DsIconNode(circles = listOf(DsIconCircle(12f, 12f, 10f))), DsIconNode("m9 12 2 2 4-4")),
    DsIcon.ClipboardCheck to listOf(DsIconNode(rects = listOf(DsIconRect(8f, 2f, 8f, 4f, 1f))), DsIconNode("M16 4h2a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2h2"), DsIconNode("m9 14 2 2 4-4")),
    DsIcon.ClipboardList to listOf(DsIconNode(rects = listOf(DsIconRect(8f, 2f, 8f, 4f, 1f))), DsIconNode("M16 4h2a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2h2"), DsIconNode("M12 11h4"), DsIconNode("M12 16h4"), DsIconNode("M8 11h.01"), DsIconNode("M8 16h.01")),
    DsIcon.Clock to listOf(DsIconNode(circles = listOf(DsIconCircle(12f, 12f, 10f))), DsIconNode("M12 6v6l4 2")),
    DsIcon.CodeXml to listOf(DsIconNode("m18 16 4-4-4-4"), DsIconNode("m6 8-4 4 4 4"), DsIconNode("m14.5 4-5 16")),
    DsIcon.DoorOpen to listOf(DsIconNode("M11 20H2"), DsIconNode("M11 4.562v16.157a1 1 0 0 0 1.242.97L19 20V5.562a2 2 0 0 0-1.515-1.94l-4-1A2 2 0 0 0 11 4.561z"), DsIconNode("M11 4H8a2 2 0 0 0-2 2v14"), DsIconNode("M14 12h.01"), DsIconNode("M22 20h-3")),
    DsIcon.Download to listOf(DsIconNode("M12 15V3"), DsIconNode("M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4"), DsIconNode("m7 10 5 5 5-5")),
    DsIcon.Eye to listOf(DsIconNode("M2.062 12.348a1 1 0 0 1 0-.696 10.75 10.75 0 0 1 19.876 0 1 1 0 0 1 0 .696 10.75 10.75 0 0 1-19.876 0"), DsIconNode(circles = listOf(DsIconCircle(12f, 12f, 3f)))),
    DsIcon.EyeOff to listOf(DsIconNode("M10.733 5.076a10.744 10.744 0 0 1 11.205 6.575 1 1 0 0 1 0 .696 10.747 10.747 0 0 1-1.444 2.49"), DsIconNode("M14.084 14.158a3 3 0 0 1-4.242-4.242"), DsIconNode("M17.479 17.499a10.75 10.75 0 0 1-15.417-5.151 1 1 0 0 1 0-.696 10.75 10.75 0 0 1 4.446-5.143"), DsIconNode("m2 2 20 20")),
    DsIcon.FileClock to listOf(DsIconNode("M16 22h2a2 2 0 0 0 2-2V8a2.4 2.4 0 0 0-.706-1.706l-3.588-3.588A2.4 2.4 0 0 0 14 2H6a2 2 0 0 0-2 2v2.85"), DsIconNode("M14 2v5a1 1 0 0 0 1 1h5"), DsIconNode("M8 14v2.2l1.6 1"), DsIconNode(circles = listOf(DsIconCircle(8f, 16f, 6f)))),
    DsIcon.FileText to listOf(DsIconNode("M6 22a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2h8a2.4 2.4 0 0 1 1.704.706l3.588 3.588A2.4 2.4 0 0 1 20 8v12a2 2 0 0 1-2 2z"), DsIconNode("M14 2v5a1 1 0 0 0 1 1h5"), DsIconNode("M10 9H8"), DsIconNode("M16 13H8"), DsIconNode("M16 17H8")),
    DsIcon.FlaskConical to listOf(DsIconNode("M14 2v6a2 2 0 0 0 .245.96l5.51 10.08A2 2 0 0 1 18 22H6a2 2 0 0 1-1.755-2.96l5.51-10.08A2 2 0 0 0 10 8V2"), DsIconNode("M6.453 15h11.094"), DsIconNode("M8.5 2h7")),
    DsIcon.Gift to listOf(DsIconNode("M12 7v14"), DsIconNode("M20 11v8a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2v-8"), DsIconNode("M7.5 7a1 1 0 0 1 0-5A4.8 8 0 0 1 12 7a4.8 8 0 0 1 4.5-5 1 1 0 0 1 0 5"), DsIconNode(rects = listOf(DsIconRect(3f, 7f, 18f, 4f, 1f)))),
    DsIcon.GraduationCap to listOf(DsIconNode("M21.42 10.922a1 1 0 0 0-.019-1.838L12.83 5.18a2 2 0 0 0-1.66 0L2.6 9.08a1 1 0 0 0 0 1.832l8.57 3.908a2 2 0 0 0 1.66 0z"), DsIconNode("M22 10v6"), DsIconNode("M6 12.5V16a6 3 0 0 0 12 0v-3.5")),
    DsIcon.Heart to listOf(DsIconNode("M2 9.5a5.5 5.5 0 0 1 9.591-3.676.56.56 0 0 0 .818 0A5.49 5.49 0 0 1 22 9.5c0 2.29-1.5 4-3 5.5l-5.492 5.313a2 2 0 0 1-3 .019L5 15c-1.5-1.5-3-3.2-3-5.5")),
    DsIcon.History to listOf(DsIconNode("M3 12a9 9 0 1 0 9-9 9.75 9.75 0 0 0-6.74 2.74L3 8"), DsIconNode("M3 3v5h5"), DsIconNode("M12 7v5l4 2")),
    DsIcon.Hourglass to listOf(DsIconNode("M5 22h14"), DsIconNode("M5 2h14"), DsIconNode("M17 22v-4.172a2 2 0 0 0-.586-1.414L12 12l-4.414 4.414A2 2 0 0 0 7 17.828V22"), DsIconNode("M7 2v4.172a2 2 0 0 0 .586 1.414L12 12l4.414-4.414A2 2 0 0 0 17 6.172V2")),
    DsIcon.Image to listOf(DsIconNode(rects = listOf(DsIconRect(3f, 3f, 18f, 18f, 2f))), DsIconNode(circles = listOf(DsIconCircle(9f, 9f, 2f))), DsIconNode("m21 15-3.086-3.086a2 2 0 0 0-2.828 0L6 21")),
    DsIcon.ImagePlus to listOf(DsIconNode("M16 5h6"), DsIconNode("M19 2v6"), DsIconNode("M21 11.5V19a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h7.5"), DsIconNode("m21 15-3.086-3.086a2 2 0 0 0-2.828 0L6 21"), DsIconNode(circles = listOf(DsIconCircle(9f, 9f, 2f)))),
    DsIcon.Inbox to listOf(DsIconNode(polylines = listOf(DsIconPolyline(listOf(22f, 12f, 16f, 12f, 14f, 15f, 10f, 15f, 8f, 12f, 2f, 12f)))), DsIconNode("M5.45 5.11 2 12v6a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2v-6l-3.45-6.89A2 2 0 0 0 16.76 4H7.24a2 2 0 0 0-1.79 1.11z")),
    DsIcon.Info to listOf(DsIconNode(circles = listOf(DsIconCircle(12f, 12f, 10f))), DsIconNode("M12 16v-4"), DsIconNode("M12 8h.01")),
    DsIcon.KeyRound to listOf(DsIconNode("M2.586 17.414A2 2 0 0 0 2 18.828V21a1 1 0 0 0 1 1h3a1 1 0 0 0 1-1v-1a1 1 0 0 1 1-1h1a1 1 0 0 0 1-1v-1a1 1 0 0 1 1-1h.172a2 2 0 0 0 1.414-.586l.814-.814a6.5 6.5 0 1 0-4-4z"), DsIconNode(circles = listOf(DsIconCircle(16.5f, 7.5f, 0.5f)))),
    DsIcon.LayoutList to listOf(DsIconNode(rects = listOf(DsIconRect(3f, 3f, 7f, 7f, 1f))), DsIconNode(rects = listOf(DsIconRect(3f, 14f, 7f, 7f, 1f))), DsIconNode("M14 4h7"), DsIconNode("M14 9h7"), DsIconNode("M14 15h7"), DsIconNode("M14 20h7")),
    DsIcon.Link to listOf(DsIconNode("M10 13a5 5 0 0 0 7.54.54l3-3a5 5 0 0 0-7.07-7.07l-1.72 1.71"), DsIconNode("M14 11a5 5 0 0 0-7.54-.54l-3 3a5 5 0 0 0 7.07 7.07l1.71-1.71")),
    DsIcon.List to listOf(DsIconNode("M3 5h.01"), DsIconNode("M3 12h.01"), DsIconNode("M3 19h.01"), DsIconNode("M8 5h13"), DsIconNode("M8 12h13"), DsIconNode("M8 19h13")),
    DsIcon.Loader to listOf(DsIconNode("M12 2v4"), DsIconNode("m16.2 7.8 2.9-2.9"), DsIconNode("M18 12h4"), DsIconNode("m16.2 16.2 2.9 2.9"), DsIconNode("M12 18v4"), DsIconNode("m4.9 19.1 2.9-2.9"), DsIconNode("M2 12h4"), DsIconNode("m4.9 4.9 2.9 2.9")),
    DsIcon.Lock to listOf(DsIconNode(rects = listOf(DsIconRect(3f, 11f, 18f, 11f, 2f))), DsIconNode("M7 11V7a5 5 0 0 1 10 0v4")),
    DsIcon.LogOut to listOf(DsIconNode("m16 17 5-5-5-5"), DsIconNode("M21 12H9"), DsIconNode("M9 21H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h4")),
    DsIcon.Mail to listOf(DsIconNode("m22 7-8.991 5.727a2 2 0 0 1-2.009 0L2 7"), DsIconNode(rects = listOf(DsIconRect(2f, 4f, 20f, 16f, 2f)))),
    DsIcon.MapPin to listOf(DsIconNode("M20 10c0 4.993-5.539 10.193-7.399 11.799a1 1 0 0 1-1.202 0C9.539 20.193 4 14.993 4 10a8 8 0 0 1 16 0"), DsIconNode(circles = listOf(DsIconCircle(12f, 10f, 3f)))),
    DsIcon.Menu to listOf(DsIconNode("M4 5h16"), DsIconNode("M4 12h16"), DsIconNode("M4 19h16")),
    DsIcon.MessageSquare to listOf(DsIconNode("M22 17a2 2 0 0 1-2 2H6.828a2 2 0 0 0-1.414.586l-2.202 2.202A.71.71 0 0 1 2 21.286V5a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2z")),
    DsIcon.MessagesSquare to listOf(DsIconNode("M16 10a2 2 0 0 1-2 2H6.828a2 2 0 0 0-1.414.586l-2.202 2.202A.71.71 0 0 1 2 14.286V4a2 2 0 0 1 2-2h10a2 2 0 0 1 2 2z"), DsIconNode("M20 9a2 2 0 0 1 2 2v10.286a.71.71 0 0 1-1.212.502l-2.202-2.202A2 2 0 0 0 17.172 19H10a2 2 0 0 1-2-2v-1")),
    DsIcon.Moon to listOf(DsIconNode("M20.985 12.486a9 9 0 1 1-9.473-9.472c.405-.022.617.46.402.803a6 6 0 0 0 8.268 8.268c.344-.215.825-.004.803.401")),
    DsIcon.NotebookPen to listOf(DsIconNode("M13.4 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-7.4"), DsIconNode("M2 6h4"), DsIconNode("M2 10h4"), DsIconNode("M2 14h4"), DsIconNode("M2 18h4"), DsIconNode("M21.378 5.626a1 1 0 1 0-3.004-3.004l-5.01 5.012a2 2 0 0 0-.506.854l-.837 2.87a.5.5 0 0 0 .62.62l2.87-.837a2 2 0 0 0 .854-.506z")),
    DsIcon.Palette to listOf(DsIconNode("M12 22a1 1 0 0 1 0-20 10 9 0 0 1 10 9 5 5 0 0 1-5 5h-2.25a1.75 1.75 0 0 0-1.4 2.8l.3.4a1.75 1.75 0 0 1-1.4 2.8z"), DsIconNode(circles = listOf(DsIconCircle(13.5f, 6.5f, 0.5f))), DsIconNode(circles = listOf(DsIconCircle(17.5f, 10.5f, 0.5f))), DsIconNode(circles = listOf(DsIconCircle(6.5f, 12.5f, 0.5f))), DsIconNode(circles = listOf(DsIconCircle(8.5f, 7.5f, 0.5f)))),
    DsIcon.Pencil to listOf(DsIconNode("M21.174 6.812a1 1 0 0 0-3.986-3.987L3.842 16.174a2 2 0 0 0-.5.83l-1.321 4.352a.5.5 0 0 0 .623.622l4.353-1.32a2 2 0 0 0 .83-.497z"), DsIconNode("m15 5 4 4")),
    DsIcon.Play to listOf(DsIconNode("M5 5a2 2 0 0 1 3.008-1.728l11.997 6.998a2 2 0 0 1 .003 3.458l-12 7A2 2 0 0 1 5 19z")),
    DsIcon.Plus to listOf(DsIconNode("M5 12h14"), DsIconNode("M12 5v14")),
    DsIcon.RefreshCw to listOf(DsIconNode("M3 12a9 9 0 0 1 9-9 9.75 9.75 0 0 1 6.74 2.74L21 8"), DsIconNode("M21 3v5h-5"), DsIconNode("M21 12a9 9 0 0 1-9 9 9.75 9.75 0 0 1-6.74-2.74L3 16"), DsIconNode("M8 16H3v5")),
    DsIcon.RotateCcw to listOf(DsIconNode("M3 12a9 9 0 1 0 9-9 9.75 9.75 0 0 0-6.74 2.74L3 8"), DsIconNode("M3 3v5h5")),
    DsIcon.School to listOf(DsIconNode("M14 21v-3a2 2 0 0 0-4 0v3"), DsIconNode("M18 4.933V21"), DsIconNode("m4 6 7.106-3.79a2 2 0 0 1 1.788 0L20 6"), DsIconNode("m6 11-3.52 2.147a1 1 0 0 0-.48.854V19a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2v-5a1 1 0 0 0-.48-.853L18 11"), DsIconNode("M6 4.933V21"), DsIconNode(circles = listOf(DsIconCircle(12f, 9f, 2f)))),
    DsIcon.Search to listOf(DsIconNode("m21 21-4.34-4.34"), DsIconNode(circles = listOf(DsIconCircle(11f, 11f, 8f)))),
    DsIcon.Settings to listOf(DsIconNode("M9.671 4.136a2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1-2.33 4.033 2.34 2.34 0 0 0-3.319 1.915 2.34 2.34 0 0 1-4.659 0 2.34 2.34 0 0 0-3.32-1.915 2.34 2.34 0 0 1-2.33-4.033 2.34 2.34 0 0 0 0-3.831A2.34 2.34 0 0 1 6.35 6.051a2.34 2.34 0 0 0 3.319-1.915"), DsIconNode(circles = listOf(DsIconCircle(12f, 12f, 3f)))),
    DsIcon.Share2 to listOf(DsIconNode("M4 12v8a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-8"), DsIconNode(polylines = listOf(DsIconPolyline(listOf(16f, 6f, 12f, 2f, 8f, 6f)))), DsIconNode("M12 2v13")),
    DsIcon.Sparkles to listOf(DsIconNode("M11.017 2.814a1 1 0 0 1 1.966 0l1.051 5.558a2 2 0 0 0 1.594 1.594l5.558 1.051a1 1 0 0 1 0 1.966l-5.558 1.051a2 2 0 0 0-1.594 1.594l-1.051 5.558a1 1 0 0 1-1.966 0l-1.051-5.558a2 2 0 0 0-1.594-1.594l-5.558-1.051a1 1 0 0 1 0-1.966l5.558-1.051a2 2 0 0 0 1.594-1.594z"), DsIconNode("M20 2v4"), DsIconNode("M22 4h-4"), DsIconNode(circles = listOf(DsIconCircle(4f, 20f, 2f)))),
    DsIcon.Star to listOf(DsIconNode("M11.525 2.295a.53.53 0 0 1 .95 0l2.31 4.679a2.123 2.123 0 0 0 1.595 1.16l5.166.756a.53.53 0 0 1 .294.904l-3.736 3.638a2.123 2.123 0 0 0-.611 1.878l.882 5.14a.53.53 0 0 1-.771.56l-4.618-2.428a2.122 2.122 0 0 0-1.973 0L6.396 21.01a.53.53 0 0 1-.77-.56l.881-5.139a2.122 2.122 0 0 0-.611-1.879L2.16 9.795a.53.53 0 0 1 .294-.906l5.165-.755a2.122 2.122 0 0 0 1.597-1.16z")),
    DsIcon.Sun to listOf(DsIconNode(circles = listOf(DsIconCircle(12f, 12f, 4f))), DsIconNode("M12 2v2"), DsIconNode("M12 20v2"), DsIconNode("m4.93 4.93 1.41 1.41"), DsIconNode("m17.66 17.66 1.41 1.41"), DsIconNode("M2 12h2"), DsIconNode("M20 12h2"), DsIconNode("m6.34 17.66-1.41 1.41"), DsIconNode("m19.07 4.93-1.41 1.41")),
    DsIcon.Terminal to listOf(DsIconNode("M12 19h8"), DsIconNode("m4 17 6-6-6-6")),
    DsIcon.TriangleAlert to listOf(DsIconNode("m21.73 18-8-14a2 2 0 0 0-3.48 0l-8 14A2 2 0 0 0 4 21h16a2 2 0 0 0 1.73-3"), DsIconNode("M12 9v4"), DsIconNode("M12 17h.01")),
    DsIcon.Trophy to listOf(DsIconNode("M10 14.66v1.626a2 2 0 0 1-.976 1.696A5 5 0 0 0 7 21.978"), DsIconNode("M14 14.66v1.626a2 2 0 0 0 .976 1.696A5 5 0 0 1 17 21.978"), DsIconNode("M18 9h1.5a1 1 0 0 0 0-5H18"), DsIconNode("M4 22h16"), DsIconNode("M6 9a6 6 0 0 0 12 0V3a1 1 0 0 0-1-1H7a1 1 0 0 0-1 1z"), DsIconNode("M6 9H4.5a1 1 0 0 1 0-5H6")),
    DsIcon.Upload to listOf(DsIconNode("M12 3v12"), DsIconNode("m17 8-5-5-5 5"), DsIconNode("M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4")),
    DsIcon.User to listOf(DsIconNode("M19 21v-2a4 4 0 0 0-4-4H9a4 4 0 0 0-4 4v2"), DsIconNode(circles = listOf(DsIconCircle(12f, 7f, 4f)))),
    DsIcon.UserPlus to listOf(DsIconNode("M16 21v-2a4 4 0 0 0-4-4H6a4 4 0 0 0-4 4v2"), DsIconNode(circles = listOf(DsIconCircle(9f, 7f, 4f))), DsIconNode(lines = listOf(DsIconLine(19f, 8f, 19f, 14f))), DsIconNode(lines = listOf(DsIconLine(22f, 11f, 16f, 11f)))),
    DsIcon.UserRound to listOf(DsIconNode(circles = listOf(DsIconCircle(12f, 8f, 5f))), DsIconNode("M20 21a8 8 0 0 0-16 0")),
    DsIcon.Users to listOf(DsIconNode("M16 21v-2a4 4 0 0 0-4-4H6a4 4 0 0 0-4 4v2"), DsIconNode("M16 3.128a4 4 0 0 1 0 7.744"), DsIconNode("M22 21v-2a4 4 0 0 0-3-3.87"), DsIconNode(circles = listOf(DsIconCircle(9f, 7f, 4f)))),
    DsIcon.X to listOf(DsIconNode("M18 6 6 18"), DsIconNode("m6 6 12 12")),
    DsIcon.Zap to listOf(DsIconNode("M4 14a1 1 0 0 1-.78-1.63l9.9-10.2a.5.5 0 0 1 .86.46l-1.92 6.02A1 1 0 0 0 13 10h7a1 1 0 0 1 .78 1.63l-9.9 10.2a.5.5 0 0 1-.86-.46l1.92-6.02A1 1 0 0 0 11 14z")),
    DsIcon.UserCircle to listOf(DsIconNode("M7 20.662V19a2 2 0 0 1 2-2h6a2 2 0 0 1 2 2v1.662", circles = listOf(DsIconCircle(12f, 12f, 10f), DsIconCircle(12f, 10f, 3f)))),
    DsIcon.Book to listOf(DsIconNode("M4 19.5v-15A2.5 2.5 0 0 1 6.5 2H19a1 1 0 0 1 1 1v18a1 1 0 0 1-1 1H6.5a1 1 0 0 1 0-5H20")),
    DsIcon.Wallet to listOf(DsIconNode("M19 7V4a1 1 0 0 0-1-1H5a2 2 0 0 0 0 4h15a1 1 0 0 1 1 1v4h-3a2 2 0 0 0 0 4h3a1 1 0 0 0 1-1v-2a1 1 0 0 0-1-1"), DsIconNode("M3 5v14a2 2 0 0 0 2 2h15a1 1 0 0 0 1-1v-4")),
    DsIcon.BellRing to listOf(DsIconNode("M10.268 21a2 2 0 0 0 3.464 0"), DsIconNode("M22 8c0-2.3-.8-4.3-2-6"), DsIconNode("M3.262 15.326A1 1 0 0 0 4 17h16a1 1 0 0 0 .74-1.673C19.41 13.956 18 12.499 18 8A6 6 0 0 0 6 8c0 4.499-1.411 5.956-2.738 7.326"), DsIconNode("M4 2C2.8 3.7 2 5.7 2 8")),
)

/**
 * Composable entry point that reserves a square of the requested size and strokes the icon's nodes
 * into it. strokeWidth is in grid units, not pixels, so it grows with the icon.
 */
@Composable
fun DsIconImage(
    icon: DsIcon,
    iconSize: Dp = 24.dp,
    tint: Color = Color(0xFF1B263B),
    modifier: Modifier = Modifier,
    strokeWidth: Float = 2f,
    size: Dp? = null
) {
    // An icon absent from ICON_NODES returns before the Canvas is emitted, so it takes no layout
    // space at all.
    val nodes = ICON_NODES[icon] ?: return
    // When size is non-null it overrides iconSize; for example, size = 16.dp draws at 16dp
    // whatever iconSize says.
    Canvas(modifier.size(size ?: iconSize)) {
        // With the defaults, a 24dp icon on a density-2 screen is 48px, so the scale is 2 and the
        // stroke is 4px, which is still 2dp.
        drawDsIcon(nodes, tint, strokeWidth)
    }
}

// Draws icon nodes laid out on a 24x24 grid, scaled to the smaller side of the draw area.
fun DrawScope.drawDsIcon(nodes: List<DsIconNode>, tint: Color, strokeWidth: Float = 2f) {
    // The smaller side sets the scale: a 48x30px area gives 30 / 24 = 1.25. No offset is added, so
    // on a non-square area the icon sits in the top-left corner.
    val scale = size.minDimension / 24f
    // The stroke width is scaled along with the geometry, so the line weight stays proportional to
    // the icon size. Round caps and joins match the rounded ends the line and polyline shapes
    // expect.
    val stroke = Stroke(width = strokeWidth * scale, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Within a node the kinds are drawn in a fixed order: path, circles, rects, lines, then
    // polylines. The nodes themselves go in list order.
    nodes.forEach { node ->
        if (node.path.isNotEmpty()) {
            // Each node gets a fresh Path. parseSvgPath writes coordinates that are already
            // scaled, so drawPath needs no transform.
            val path = Path()
            parseSvgPath(node.path, path, scale)
            drawPath(path = path, color = tint, style = stroke)
        }
        // A circle is stroked, not filled; its center and radius are both multiplied by the scale.
        node.circles.forEach { circle ->
            drawCircle(
                color = tint,
                radius = circle.r * scale,
                center = Offset(circle.cx * scale, circle.cy * scale),
                style = stroke
            )
        }
        // The rect's fields are read as grid values and scaled into a top-left offset and a size.
        node.rects.forEach { rect ->
            val topLeft = Offset(rect.x * scale, rect.y * scale)
            val rectSize = Size(rect.width * scale, rect.height * scale)
            // A positive rx gives equal horizontal and vertical corner radii. For example, rx 2 at
            // scale 2 gives 4px corners on a rect of 36x36px. A zero or negative rx draws sharp
            // corners.
            if (rect.rx > 0f) {
                drawRoundRect(
                    color = tint,
                    topLeft = topLeft,
                    size = rectSize,
                    cornerRadius = CornerRadius(rect.rx * scale, rect.rx * scale),
                    style = stroke
                )
            } else {
                drawRect(
                    color = tint,
                    topLeft = topLeft,
                    size = rectSize,
                    style = stroke
                )
            }
        }
        // drawLine takes the width and the cap on their own rather than a Stroke, so it reuses
        // stroke.width. Because of the round cap, a near-zero line such as CircleAlert's 12,16 to
        // 12.01,16 shows as a dot.
        node.lines.forEach { line ->
            drawLine(
                color = tint,
                start = Offset(line.x1 * scale, line.y1 * scale),
                end = Offset(line.x2 * scale, line.y2 * scale),
                strokeWidth = stroke.width,
                cap = StrokeCap.Round
            )
        }
        // The points form a flat x,y list. At least four values, which is two points, are needed
        // to draw anything.
        node.polylines.forEach { polyline ->
            if (polyline.points.size >= 4) {
                val path = Path()
                // The first pair starts the path. For Share2's 16,6,12,2,8,6 this is moveTo(16,6),
                // then lineTo(12,2), then lineTo(8,6), each times the scale.
                path.moveTo(polyline.points[0] * scale, polyline.points[1] * scale)
                var index = 2
                // The loop needs both index and index + 1, so a trailing unpaired value is
                // ignored.
                while (index + 1 < polyline.points.size) {
                    path.lineTo(polyline.points[index] * scale, polyline.points[index + 1] * scale)
                    index += 2
                }
                // The polyline is never closed, so its two ends stay open.
                drawPath(path = path, color = tint, style = stroke)
            }
        }
    }
}

// Minimal SVG path-data parser; stops at the first malformed number.
// After a non-curve command the last control point equals the current point,
// so smooth curves (S/T) then reflect to the current point.
private fun parseSvgPath(d: String, out: Path, scale: Float) {
    // This is the read cursor into d, shared by the nested helpers; each helper moves it forward
    // as it consumes characters.
    var i = 0
    // The current point is kept in scaled pixels, not grid units, so relative offsets are
    // multiplied by the scale before they are added.
    var cx = 0f
    var cy = 0f
    // This is the start of the current subpath; Z returns the current point here.
    var startX = 0f
    var startY = 0f
    // This holds the last control point, which S and T reflect through the current point.
    var lastControlX = 0f
    var lastControlY = 0f
    // The command persists across operand groups, so repeated numbers reuse it. The blank value
    // means no command is active yet.
    var cmd = ' '

    // Commas and whitespace are both treated as separators and may repeat.
    fun skipSep() {
        while (i < d.length && (d[i].isWhitespace() || d[i] == ',')) i++
    }

    // Reads an optional sign, digits, an optional fraction and an optional exponent, without
    // needing a separator between numbers. For example, ".25.25" gives 0.25 then 0.25, and "1-.48"
    // gives 1 then -0.48, because a second dot or a sign ends the first number.
    fun parseFloat(): Float? {
        skipSep()
        val start = i
        if (i < d.length && (d[i] == '-' || d[i] == '+')) i++
        while (i < d.length && d[i].isDigit()) i++
        if (i < d.length && d[i] == '.') {
            i++
            while (i < d.length && d[i].isDigit()) i++
        }
        // The exponent is kept only when a digit follows it. Otherwise the cursor rewinds to the
        // e, so "1e" reads as 1 and leaves the e for the command loop.
        if (i < d.length && (d[i] == 'e' || d[i] == 'E')) {
            val eStart = i
            i++
            if (i < d.length && (d[i] == '-' || d[i] == '+')) i++
            if (i < d.length && d[i].isDigit()) {
                while (i < d.length && d[i].isDigit()) i++
            } else {
                i = eStart
            }
        }
        // Nothing matched, for example at the end or at a letter, so null is returned with the
        // cursor left at that character. A lone sign is consumed, but toFloatOrNull then yields
        // null.
        if (i == start) return null
        return d.substring(start, i).toFloatOrNull()
    }

    // Each pass consumes one operand group of the current command. Any "?: break" below leaves
    // this whole loop, so the path keeps only the segments parsed before that point.
    while (true) {
        skipSep()
        if (i >= d.length) break
        val c = d[i]
        // A letter switches the command; a number continues the previous one. In "m12 19-7-7 7-7",
        // the pairs -7,-7 and 7,-7 reuse the implicit relative lineto.
        if (c.isLetter()) {
            cmd = c
            i++
        }
        when (cmd) {
            'M', 'm' -> {
                val x = parseFloat() ?: break
                val y = parseFloat() ?: break
                if (cmd == 'M') {
                    // An absolute pair replaces the current point, and a relative pair is added to
                    // it, in both cases after scaling.
                    cx = x * scale
                    cy = y * scale
                } else {
                    cx += x * scale
                    cy += y * scale
                }
                out.moveTo(cx, cy)
                startX = cx
                startY = cy
                lastControlX = cx
                lastControlY = cy
                // Extra pairs after a moveto are linetos of the same kind: absolute after M,
                // relative after m.
                cmd = if (cmd == 'M') 'L' else 'l'
            }

            'L', 'l' -> {
                val x = parseFloat() ?: break
                val y = parseFloat() ?: break
                if (cmd == 'L') {
                    cx = x * scale
                    cy = y * scale
                } else {
                    cx += x * scale
                    cy += y * scale
                }
                // Each line endpoint becomes the new current point.
                out.lineTo(cx, cy)
                lastControlX = cx
                lastControlY = cy
            }

            'H', 'h' -> {
                val x = parseFloat() ?: break
                // Only x changes and y is kept. In "M3 10h18", the path goes from 3,10 to 21,10.
                cx = if (cmd == 'H') x * scale else cx + x * scale
                out.lineTo(cx, cy)
                lastControlX = cx
                lastControlY = cy
            }

            'V', 'v' -> {
                val y = parseFloat() ?: break
                // Only y changes and x is kept.
                cy = if (cmd == 'V') y * scale else cy + y * scale
                out.lineTo(cx, cy)
                lastControlX = cx
                lastControlY = cy
            }

            'C', 'c' -> {
                // All six operands must parse before anything is drawn, so a truncated curve adds
                // no segment.
                val x1 = parseFloat() ?: break
                val y1 = parseFloat() ?: break
                val x2 = parseFloat() ?: break
                val y2 = parseFloat() ?: break
                val x = parseFloat() ?: break
                val y = parseFloat() ?: break
                val endX: Float
                val endY: Float
                if (cmd == 'C') {
                    val cp1x = x1 * scale
                    val cp1y = y1 * scale
                    val cp2x = x2 * scale
                    val cp2y = y2 * scale
                    endX = x * scale
                    endY = y * scale
                    out.cubicTo(cp1x, cp1y, cp2x, cp2y, endX, endY)
                    // The second control point is kept so a following S can reflect it.
                    lastControlX = cp2x
                    lastControlY = cp2y
                    cx = endX
                    cy = endY
                } else {
                    // Relative control points and the endpoint are all measured from the current
                    // point before the curve, not from each other.
                    val cp1x = cx + x1 * scale
                    val cp1y = cy + y1 * scale
                    val cp2x = cx + x2 * scale
                    val cp2y = cy + y2 * scale
                    endX = cx + x * scale
                    endY = cy + y * scale
                    out.cubicTo(cp1x, cp1y, cp2x, cp2y, endX, endY)
                    // This works out to the old current point plus x2 times the scale, which is
                    // the absolute second control point. From 10,10 with x2 = 1 and x = 3 at scale
                    // 1: 13 + 1 - 3 = 11, which is 10 + 1.
                    lastControlX = endX + x2 * scale - x * scale
                    lastControlY = endY + y2 * scale - y * scale
                    cx = endX
                    cy = endY
                }
            }

            'S', 's' -> {
                val x2 = parseFloat() ?: break
                val y2 = parseFloat() ?: break
                val x = parseFloat() ?: break
                val y = parseFloat() ?: break
                // The first control point mirrors the last one through the current point. With the
                // last control at 10,0 and the current point at 12,2, it is 14,4.
                val reflectX = 2f * cx - lastControlX
                val reflectY = 2f * cy - lastControlY

                val endX: Float
                val endY: Float
                if (cmd == 'S') {
                    val cp2x = x2 * scale
                    val cp2y = y2 * scale
                    endX = x * scale
                    endY = y * scale
                    out.cubicTo(reflectX, reflectY, cp2x, cp2y, endX, endY)
                    lastControlX = cp2x
                    lastControlY = cp2y
                    cx = endX
                    cy = endY
                } else {
                    val cp2x = cx + x2 * scale
                    val cp2y = cy + y2 * scale
                    endX = cx + x * scale
                    endY = cy + y * scale
                    out.cubicTo(reflectX, reflectY, cp2x, cp2y, endX, endY)
                    // As with c, this reduces to the absolute second control point.
                    lastControlX = endX + x2 * scale - x * scale
                    lastControlY = endY + y2 * scale - y * scale
                    cx = endX
                    cy = endY
                }
            }

            'A', 'a' -> {
                // The radii and the rotation stay in grid units and only the endpoint is scaled
                // here; drawSvgArc scales the radii itself. The two flags are read as numbers, and
                // any nonzero value counts as true.
                val rx = parseFloat() ?: break
                val ry = parseFloat() ?: break
                val xAxisRotation = parseFloat() ?: break
                val largeArcFlag = parseFloat() ?: break
                val sweepFlag = parseFloat() ?: break
                val x = parseFloat() ?: break
                val y = parseFloat() ?: break

                val endX: Float
                val endY: Float
                if (cmd == 'A') {
                    endX = x * scale
                    endY = y * scale
                } else {
                    endX = cx + x * scale
                    endY = cy + y * scale
                }

                // The arc starts at the current point, which is already in pixels.
                drawSvgArc(
                    out,
                    cx,
                    cy,
                    rx,
                    ry,
                    xAxisRotation,
                    largeArcFlag != 0f,
                    sweepFlag != 0f,
                    endX,
                    endY,
                    scale
                )
                cx = endX
                cy = endY
                // An arc leaves no control point to reflect, so the next S or T reflects onto the
                // current point.
                lastControlX = cx
                lastControlY = cy
            }

            'Q', 'q' -> {
                val x1 = parseFloat() ?: break
                val y1 = parseFloat() ?: break
                val x = parseFloat() ?: break
                val y = parseFloat() ?: break
                val cpx: Float
                val cpy: Float
                val endX: Float
                val endY: Float
                if (cmd == 'Q') {
                    cpx = x1 * scale
                    cpy = y1 * scale
                    endX = x * scale
                    endY = y * scale
                    // The quadratic control point is stored for a following T.
                    out.quadraticTo(cpx, cpy, endX, endY)
                    lastControlX = cpx
                    lastControlY = cpy
                } else {
                    cpx = cx + x1 * scale
                    cpy = cy + y1 * scale
                    endX = cx + x * scale
                    endY = cy + y * scale
                    out.quadraticTo(cpx, cpy, endX, endY)
                    // This reduces to the old current point plus x1 times the scale, which equals
                    // cpx.
                    lastControlX = x1 * scale + endX - x * scale
                    lastControlY = y1 * scale + endY - y * scale
                }
                cx = endX
                cy = endY
            }

            'T', 't' -> {
                val x = parseFloat() ?: break
                val y = parseFloat() ?: break
                // The implied control point is the reflection of the last one. It is stored back,
                // so a chain of T commands keeps reflecting.
                lastControlX = 2f * cx - lastControlX
                lastControlY = 2f * cy - lastControlY
                if (cmd == 'T') {
                    cx = x * scale
                    cy = y * scale
                } else {
                    cx += x * scale
                    cy += y * scale
                }
                out.quadraticTo(lastControlX, lastControlY, cx, cy)
            }

            'Z', 'z' -> {
                // Closing returns the current point to the subpath start, so a following relative
                // command measures from there.
                out.close()
                cx = startX
                cy = startY
                lastControlX = cx
                lastControlY = cy
            }

            else -> {
                // This is reached with no active command, or with a letter not handled above. It
                // skips one character and clears the command, so numbers are passed over character
                // by character until the next handled letter.
                i++
                cmd = ' '
            }
        }
    }
}

// Converts an SVG endpoint arc to center form and appends it to the path.
private fun drawSvgArc(
    out: Path,
    x1: Float,
    y1: Float,
    rxIn: Float,
    ryIn: Float,
    phiDeg: Float,
    largeArc: Boolean,
    sweep: Boolean,
    x2: Float,
    y2: Float,
    scale: Float
) {
    // The radii are made positive and scaled to pixels. A zero radius gives a straight line to the
    // endpoint instead of an arc.
    var rx = abs(rxIn) * scale
    var ry = abs(ryIn) * scale
    if (rx <= 0f || ry <= 0f) {
        out.lineTo(x2, y2)
        return
    }

    // The ellipse's x-axis rotation is given in degrees and is needed here as radians for cos and
    // sin.
    val phi = Math.toRadians(phiDeg.toDouble())
    val cosPhi = kotlin.math.cos(phi).toFloat()
    val sinPhi = kotlin.math.sin(phi).toFloat()
    // Half the chord from the end to the start is rotated into the ellipse's axes. This gives the
    // start point relative to the chord midpoint, x1p and y1p.
    val dx = (x1 - x2) / 2f
    val dy = (y1 - y2) / 2f
    val x1p = cosPhi * dx + sinPhi * dy
    val y1p = -sinPhi * dx + cosPhi * dy
    val x1p2 = x1p * x1p
    val y1p2 = y1p * y1p
    // A lambda above 1 means the radii are too small to reach the endpoint, so both are scaled up
    // by the square root. For example, radius 1 with endpoints 4 apart on the x axis gives x1p =
    // -2, lambda = 4 and s = 2, so the radii become 2.
    val lambda = x1p2 / (rx * rx) + y1p2 / (ry * ry)
    if (lambda > 1f) {
        val s = sqrt(lambda)
        rx *= s
        ry *= s
    }
    val rx2 = rx * rx
    val ry2 = ry * ry
    // Two centers fit the same endpoints and radii. The sign picks the one that the flag pair
    // selects.
    val sign = if (largeArc == sweep) -1f else 1f
    // The denominator is zero only when x1p and y1p are both zero, that is when start equals end.
    // coef is then 0.
    val denominator = rx2 * y1p2 + ry2 * x1p2
    // After the lambda rescale the numerator is about zero, and rounding can make it slightly
    // negative, so it is clamped. That zero puts the center on the chord midpoint.
    val coef = if (denominator <= 0f) 0f else sign * sqrt(((rx2 * ry2 - rx2 * y1p2 - ry2 * x1p2) / denominator).coerceAtLeast(0f))
    // This is the center in the rotated frame. The next two lines rotate it back and shift it by
    // the chord midpoint into path space.
    val cxp = coef * (rx * y1p / ry)
    val cyp = coef * (-ry * x1p / rx)
    val cx = cosPhi * cxp - sinPhi * cyp + (x1 + x2) / 2f
    val cy = sinPhi * cxp + cosPhi * cyp + (y1 + y2) / 2f

    // These vectors run from the center to the start and to the end, divided by the radii so that
    // their atan2 angles are unit-circle angles.
    val ux = (x1p - cxp) / rx
    val uy = (y1p - cyp) / ry
    val vx = (-x1p - cxp) / rx
    val vy = (-y1p - cyp) / ry
    // For a start of 0,0, an end of 4,0 and radius 2: x1p = -2 and the center is 2,0. u is -1,0,
    // giving a start of 180 degrees, and v is 1,0, giving 0, so the raw sweep is -180 degrees.
    val startAngle = atan2(uy.toDouble(), ux.toDouble())
    var sweepAngle = atan2(vy.toDouble(), vx.toDouble()) - startAngle
    // The sweep flag sets the direction. When it is false the sweep is made zero or negative, and
    // when it is true, zero or positive, wrapping by a full turn where needed.
    if (!sweep && sweepAngle > 0) sweepAngle -= 2 * PI
    if (sweep && sweepAngle < 0) sweepAngle += 2 * PI
    // arcTo takes degrees and the ellipse's bounding box. A forceMoveTo of false joins the current
    // point to the arc start with a line rather than starting a new contour.
    out.arcTo(
        Rect(cx - rx, cy - ry, cx + rx, cy + ry),
        Math.toDegrees(startAngle).toFloat(),
        Math.toDegrees(sweepAngle).toFloat(),
        false
    )
}
