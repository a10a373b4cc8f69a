/*
 * Draws a course timetable into one tall PNG poster and opens the system share sheet for it.
 * exportAndShare paints a single bitmap from top to bottom: background, header card, weekday
 * headings, numbered section grid, one rounded card per course, and footer. It then writes the
 * bitmap to a cache folder and shares it through a FileProvider URI. It returns a status message
 * whether it succeeds or fails.
 */
package com.cyrovio.schedule.compose

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import com.cyrovio.schedule.core.model.Course
import java.io.File

object SchedulePosterExporter {

    /**
     * Card fills; keep the same size as TEXT_COLORS, because one palette index reads both arrays.
     */
    private val CARD_COLORS = intArrayOf(
        0xFFFDE4EA.toInt(),
        0xFFE3F2FD.toInt(),
        0xFFE8F5E9.toInt(),
        0xFFFFF3E0.toInt(),
        0xFFF3E5F5.toInt(),
        0xFFE0F7FA.toInt(),
        0xFFFFEBEE.toInt(),
        0xFFEDE7F6.toInt(),
    )

    private val TEXT_COLORS = intArrayOf(
        0xFF9E304B.toInt(),
        0xFF1565C0.toInt(),
        0xFF2E7D32.toInt(),
        0xFFE65100.toInt(),
        0xFF6A1B9A.toInt(),
        0xFF00695C.toInt(),
        0xFFC62828.toInt(),
        0xFF4527A0.toInt(),
    )

    private val DAYS = arrayOf("一", "二", "三", "四", "五", "六", "日")

    fun exportAndShare(
        context: Context,
        title: String,
        term: String,
        courses: List<Course>
    ): String {
        // Chooses one of two app names from the package name; that name feeds the subtitle,
        // footer, download flavour and file name.
        val appName =
            if (context.packageName.contains("oxygen", ignoreCase = true)) "氧课表" else "氢课表"
        // Rows follow the latest end section but stay within 10..12: an empty list or a maximum of
        // 8 gives 10, and a maximum of 14 gives 12.
        val maxSection = courses.maxOfOrNull { it.endSection } ?: 10
        val sections = maxSection.coerceIn(10, 12)

        val cellH = 112
        val gridWidth = 1080
        val headerH = 156
        val gridHeight = sections * cellH
        val footerH = 174
        // For example, 10 sections give a height of 156 + 1120 + 174 = 1450 px at a width of 1080
        // px.
        val height = headerH + gridHeight + footerH

        val bitmap = Bitmap.createBitmap(gridWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. 底色
        canvas.drawColor(0xFFFBF9F7.toInt())

        // 2. 顶部卡片区
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
        }
        canvas.drawRoundRect(
            RectF(28f, 24f, gridWidth - 28f, headerH - 12f),
            28f, 28f, headerPaint
        )

        // 标题
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF3B3437.toInt()
            textSize = 42f
            typeface =
                android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        }
        canvas.drawText("$title · $term", 58f, 84f, titlePaint)

        // 副标题 & 覆盖课程数量
        titlePaint.color = 0xFF8C7E84.toInt()
        titlePaint.textSize = 24f
        titlePaint.typeface = android.graphics.Typeface.DEFAULT
        canvas.drawText(
            "共 ${courses.size} 门课程  ·  由 $appName 生成",
            58f, 124f, titlePaint
        )

        // 3. 星期表头
        val colW = (gridWidth - 76f - 24f) / 7f
        titlePaint.textAlign = Paint.Align.CENTER
        titlePaint.textSize = 26f
        titlePaint.typeface =
            android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        titlePaint.color = 0xFF5C5459.toInt()
        // The seven columns start after the 76 px section-label gutter and stop 24 px from the
        // right edge, so each is (1080 - 100) / 7 = 140 px wide.
        for (i in 0..6) {
            canvas.drawText(
                "周${DAYS[i]}",
                76f + i * colW + colW / 2f,
                headerH.toFloat() + 38f,
                titlePaint
            )
        }

        // The grid starts 58 px below the header, which leaves room for the weekday labels drawn
        // at headerH + 38.
        val gridY = headerH.toFloat() + 58f
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFEFE6E9.toInt()
            strokeWidth = 1.5f
        }
        titlePaint.textSize = 24f
        titlePaint.typeface = android.graphics.Typeface.DEFAULT
        titlePaint.color = 0xFF9E9298.toInt()

        // 4. 网格及节次标签
        for (s in 1..sections) {
            // Each pass draws the top edge of row s and puts its number in the gutter; the bottom
            // edge is drawn after the loop.
            val y = gridY + (s - 1) * cellH
            canvas.drawLine(76f, y, gridWidth - 24f, y, linePaint)
            canvas.drawText(
                s.toString(),
                38f,
                y + cellH * 0.56f,
                titlePaint
            )
        }
        canvas.drawLine(76f, gridY + gridHeight, gridWidth - 24f, gridY + gridHeight, linePaint)

        // 5. 课程卡片
        val cardTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 22f
            typeface =
                android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        }

        for (course in courses) {
            // Days outside 1..7 clamp to the edge columns, and end is kept at or after start so a
            // card never gets negative height.
            val colIdx = (course.day - 1).coerceIn(0, 6)
            val idx = course.startSection.coerceIn(1, sections)
            val end = course.endSection.coerceIn(idx, sections)

            // Example: day 3, sections 2..3 gives left 360, right 492, top 214 + 112 + 4 = 330 and
            // bottom 214 + 336 - 4 = 546.
            val left = 76f + colIdx * colW + 4f
            val right = 76f + (colIdx + 1) * colW - 4f
            val top = gridY + (idx - 1) * cellH + 4f
            val bottom = gridY + end * cellH - 4f

            // A negative colorIndex falls back to the name's hash, so a course keeps a stable
            // colour; floorMod maps a negative key such as -3 to 5.
            val paletteKey = if (course.colorIndex >= 0) course.colorIndex else course.name.hashCode()
            val paletteIdx = Math.floorMod(paletteKey, CARD_COLORS.size)

            // 卡片背景
            titlePaint.color = CARD_COLORS[paletteIdx]
            titlePaint.textAlign = Paint.Align.LEFT
            canvas.drawRoundRect(RectF(left, top, right, bottom), 18f, 18f, titlePaint)

            // 组装文字
            val rawContent = buildString {
                append(course.name)
                if (course.position.isNotBlank()) {
                    append("\n@")
                    append(course.position)
                }
            }
            cardTextPaint.color = TEXT_COLORS[paletteIdx]

            // The text width leaves 8 px padding on each side and never drops below 40 px.
            val cardWidth = (right - left - 16f).toInt().coerceAtLeast(40)
            // The line cap is three per covered section, with a minimum of three; the clip below
            // cuts off anything taller than the card.
            val layout = StaticLayout.Builder.obtain(
                rawContent,
                0,
                rawContent.length,
                cardTextPaint,
                cardWidth
            )
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(2f, 1f)
                .setMaxLines(((end - idx + 1) * 3).coerceAtLeast(3))
                .build()

            // save/restore limits the translate and clip to this card, so later drawing uses plain
            // coordinates.
            canvas.save()
            canvas.translate(left + 8f, top + 10f)
            canvas.clipRect(0f, 0f, right - left - 16f, bottom - top - 16f)
            layout.draw(canvas)
            canvas.restore()
        }

        // 6. 底部品牌及下载链路
        val footerY = height.toFloat() - 46f
        titlePaint.textAlign = Paint.Align.CENTER
        titlePaint.color = 0xFFE8899B.toInt()
        titlePaint.textSize = 24f
        titlePaint.typeface =
            android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        canvas.drawText(
            "$appName · 支持 Android 16 灵动岛 & 好友共享课表",
            gridWidth / 2f,
            footerY - 14f,
            titlePaint
        )

        titlePaint.color = 0xFF948A90.toInt()
        titlePaint.textSize = 20f
        titlePaint.typeface = android.graphics.Typeface.DEFAULT
        val dlFlavor = if (appName.contains("氧")) "oxygen" else "hydrogen"
        canvas.drawText(
            "免费无广 · 高速下载：203.0.113.10/downloads/$dlFlavor-latest.apk",
            gridWidth / 2f,
            footerY + 20f,
            titlePaint
        )

        return try {
            val dir = File(context.cacheDir, "shared_schedules")
            dir.mkdirs()
            // Characters not allowed in file names become "_"; the same app name and term give the
            // same file, so a repeat export overwrites the earlier one.
            val safeFileName = "${appName}课表-$term".replace("[\\\\/:*?\"<>|]".toRegex(), "_")
            val outputFile = File(dir, "$safeFileName.png")

            outputFile.outputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, stream)
            }
            bitmap.recycle()

            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider".
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                outputFile
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, "分享精美课表长图"))
            "已生成课表长图（${outputFile.name}）并调起分享，可直接保存相册或发给好友 / 宿舍群！"
        } catch (t: Exception) {
            // Any failure while saving or sharing frees the bitmap and returns a message with the
            // exception text.
            bitmap.recycle()
            "生成长图失败：${t.message}"
        }
    }
}
