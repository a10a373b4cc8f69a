/*
 * Compares two StudyStats snapshots, current against previous, and packages the result as a
 * TermComparison. build runs the steps in order: metricsOf produces labelled metric rows,
 * courseDeltasOf joins the two course lists by courseId, and attributionsOf turns the sorted
 * course deltas plus the minutes metric into explanatory lines. The attribution step depends on
 * both earlier steps. It reads the metric keyed "minutes" and expects the deltas to be sorted
 * already by absDelta, descending.
 */
package com.cyrovio.schedule.core.domain.report

import com.cyrovio.schedule.core.domain.insight.StatsTime
import com.cyrovio.schedule.core.domain.insight.StudyStats
import kotlin.math.abs
import kotlin.math.roundToInt

object ComparisonBuilder {
    /**
     * Courses whose absDelta is below this are left out of attributions; e.g. a change of 29 is
     * dropped and a change of 30 is kept.
     */
    const val ATTRIBUTION_MIN_MINUTES = 30
    /**
     * At most this many courses get their own attribution line; the rest are folded into one
     * summary item.
     */
    const val ATTRIBUTION_LIMIT = 5

    fun build(
        current: StudyStats,
        previous: StudyStats,
        relation: ComparisonRelation = ComparisonRelation.PREVIOUS,
        currentLabel: String = "本学期",
        previousLabel: String = "上一学期",
    ): TermComparison {
        val metrics = metricsOf(current, previous)
        val courseDeltas = courseDeltasOf(current, previous)
        val attributions = attributionsOf(courseDeltas, metrics, currentLabel, previousLabel)
        // Signed minute difference; e.g. 1500 now against 1200 before gives 300, which selects the
        // "more" headline with 300 formatted.
        val totalDelta = current.totalMinutes - previous.totalMinutes
        // The no-data case is checked first, so two empty terms never reach the equal-minutes
        // text. The negative branch negates the delta, so the formatter receives a positive count.
        val conclusion = when {
            current.classCount == 0 && previous.classCount == 0 -> "两个学期都没有课程数据"
            totalDelta > 0 -> "${currentLabel}比${previousLabel}多 ${StatsTime.formatMinutesCompact(totalDelta)}"
            totalDelta < 0 -> "${currentLabel}比${previousLabel}少 ${StatsTime.formatMinutesCompact(-totalDelta)}"
            else -> "${currentLabel}与${previousLabel}学时持平"
        }

        // hasData is true when either side recorded at least one class.
        return TermComparison(
            relation = relation,
            currentLabel = currentLabel,
            previousLabel = previousLabel,
            metrics = metrics,
            courseDeltas = courseDeltas,
            attributions = attributions,
            headline = conclusion,
            hasData = current.classCount > 0 || previous.classCount > 0,
        )
    }

    fun metricsOf(current: StudyStats, previous: StudyStats): List<ComparisonMetric> {
        // Week counts are floored at 1 so that an empty weeks list cannot cause a division by
        // zero; e.g. 1200 minutes with no weeks gives a weekly average of 1200.
        val currentWeeks = current.weeks.size.coerceAtLeast(1)
        val previousWeeks = previous.weeks.size.coerceAtLeast(1)
        val currentWeeklyAverage = current.totalMinutes / currentWeeks.toDouble()
        val previousWeeklyAverage = previous.totalMinutes / previousWeeks.toDouble()

        // Rows are added in a fixed order, but attributionsOf finds the total by its "minutes"
        // key, not by its position.
        return buildList {
            add(metric(
                key = "minutes",
                label = "总学时",
                unit = "分钟",
                current = current.totalMinutes.toDouble(),
                previous = previous.totalMinutes.toDouble(),
                currentText = StatsTime.formatMinutesCompact(current.totalMinutes),
                previousText = StatsTime.formatMinutesCompact(previous.totalMinutes),
                decimals = 0,
                preferred = 0,
            ))
            add(metric("sessions", "上课次数", "次", current.classCount.toDouble(), previous.classCount.toDouble(), current.classCount.toString(), previous.classCount.toString(), 0, preferred = 0))
            add(metric("class_days", "上课天数", "天", current.classDays.toDouble(), previous.classDays.toDouble(), current.classDays.toString(), previous.classDays.toString(), 0, preferred = 0))
            add(metric("free_days", "空闲天数", "天", current.freeDays.toDouble(), previous.freeDays.toDouble(), current.freeDays.toString(), previous.freeDays.toString(), 0, preferred = 1))
            // The average is kept unrounded as the numeric value, while the display text rounds it
            // to whole minutes first.
            add(metric("weekly_average", "周均学时", "分钟", currentWeeklyAverage, previousWeeklyAverage, StatsTime.formatMinutesCompact(currentWeeklyAverage.roundToInt()), StatsTime.formatMinutesCompact(previousWeeklyAverage.roundToInt()), 0, preferred = 0))
            add(metric("course_count", "课程门数", "门", current.courses.size.toDouble(), previous.courses.size.toDouble(), current.courses.size.toString(), previous.courses.size.toString(), 0, preferred = 0))
            // A missing busiest day counts as 0 minutes on either side.
            add(metric(
                key = "busiest_minutes",
                label = "最忙日学时",
                unit = "分钟",
                current = (current.busiestDay?.minutes ?: 0).toDouble(),
                previous = (previous.busiestDay?.minutes ?: 0).toDouble(),
                currentText = StatsTime.formatMinutesCompact(current.busiestDay?.minutes ?: 0),
                previousText = StatsTime.formatMinutesCompact(previous.busiestDay?.minutes ?: 0),
                decimals = 0,
                preferred = -1,
            ))
            add(metric("free_weekdays", "空闲星期", "个", current.freeWeekdays.size.toDouble(), previous.freeWeekdays.size.toDouble(), current.freeWeekdays.size.toString(), previous.freeWeekdays.size.toString(), 0, preferred = 1))
        }
    }

    /**
     * Builds one row. The delta is current minus previous, passed through StatsTime.round2, and
     * both the direction and the text follow its sign. preferred is stored as given: this builder
     * passes 1 for the free-day counts, -1 for busiest-day minutes and 0 for the rest.
     */
    fun metric(
        key: String,
        label: String,
        unit: String,
        current: Double,
        previous: Double,
        currentText: String,
        previousText: String,
        decimals: Int,
        preferred: Int,
    ): ComparisonMetric {
        val rawDelta = StatsTime.round2(current - previous)
        val direction = when {
            rawDelta > 0.0 -> ComparisonDirection.UP
            rawDelta < 0.0 -> ComparisonDirection.DOWN
            else -> ComparisonDirection.FLAT
        }
        val deltaText = when {
            // Only positive deltas get an explicit plus sign here; a negative delta is shown
            // however formatDecimal renders it.
            rawDelta > 0.0 -> "+${StatsTime.formatDecimal(rawDelta, decimals)}"
            rawDelta < 0.0 -> StatsTime.formatDecimal(rawDelta, decimals)
            else -> "持平"
        }
        return ComparisonMetric(
            key = key,
            label = label,
            unit = unit,
            currentValue = current,
            previousValue = previous,
            delta = rawDelta,
            currentText = currentText,
            previousText = previousText,
            deltaText = deltaText,
            direction = direction,
            preferred = preferred,
        )
    }

    fun courseDeltasOf(
        current: StudyStats,
        previous: StudyStats,
    ): List<CourseDelta> {
        // A linked set merges ids from both terms without duplicates, with current-term courses
        // first. Because sorting is stable, this order breaks ties between entries that share both
        // absDelta and name.
        val ids = linkedSetOf<String>()
        current.courses.forEach { ids += it.courseId }
        previous.courses.forEach { ids += it.courseId }
        return ids.map { courseId ->
            val currentCourse = current.course(courseId)
            val previousCourse = previous.course(courseId)
            val currentMinutes = currentCourse?.minutes ?: 0
            val previousMinutes = previousCourse?.minutes ?: 0
            val delta = currentMinutes - previousMinutes
            // Presence is checked before minutes. A course found only in the current term is NEW
            // and one found only in the previous term is DROPPED, whatever their minutes. A course
            // in both terms with equal minutes is UNCHANGED.
            val status = when {
                previousCourse == null && currentCourse != null -> CourseDeltaStatus.NEW
                previousCourse != null && currentCourse == null -> CourseDeltaStatus.DROPPED
                delta > 0 -> CourseDeltaStatus.INCREASED
                delta < 0 -> CourseDeltaStatus.DECREASED
                else -> CourseDeltaStatus.UNCHANGED
            }
            // The name falls back from the current course to the previous one, then to the raw id;
            // a missing side reports 0 minutes and 0 sessions.
            CourseDelta(
                courseId = courseId,
                courseName = currentCourse?.courseName ?: previousCourse?.courseName ?: courseId,
                currentMinutes = currentMinutes,
                previousMinutes = previousMinutes,
                currentSessions = currentCourse?.sessionCount ?: 0,
                previousSessions = previousCourse?.sessionCount ?: 0,
                delta = delta,
                status = status,
            )
        }.sortedWith(compareByDescending<CourseDelta> { it.absDelta }.thenBy { it.courseName })
    }

    /**
     * Public entry point that uses the same default labels as build.
     */
    fun attributionsOf(
        deltas: List<CourseDelta>,
        metrics: List<ComparisonMetric>,
    ): List<ComparisonAttribution> = attributionsOf(deltas, metrics, "本学期", "上一学期")

    private fun attributionsOf(
        deltas: List<CourseDelta>,
        metrics: List<ComparisonMetric>,
        currentLabel: String,
        previousLabel: String,
    ): List<ComparisonAttribution> {
        // Without a "minutes" metric there is nothing to calibrate against, so the result is
        // empty; metricsOf always supplies this metric.
        val totalMetric = metrics.firstOrNull { it.key == "minutes" } ?: return emptyList()
        // toInt truncates any fractional part of the total delta.
        val totalDelta = totalMetric.delta.toInt()
        val previousValue = totalMetric.previousValue
        val meaningful = deltas.filter { it.absDelta >= ATTRIBUTION_MIN_MINUTES }
        val absoluteDeltaSum = meaningful.sumOf { it.absDelta }
        // Each share is the course's absDelta over the sum for all meaningful courses, and that
        // sum includes courses past the limit.
        val topItems = meaningful.take(ATTRIBUTION_LIMIT).map { delta ->
            val share = if (absoluteDeltaSum > 0) {
                StatsTime.percent(delta.absDelta, absoluteDeltaSum)
            } else {
                "0.0%"
            }
            // Any delta that is not positive is worded as a decrease.
            val direction = if (delta.delta > 0) "多" else "少"
            ComparisonAttribution(
                title = "《${delta.courseName}》${direction} ${StatsTime.formatMinutesCompact(abs(delta.delta))}",
                detail = "${delta.status.label}：${currentLabel} ${delta.currentSessions} 次、${previousLabel} ${delta.previousSessions} 次；占本次变化 $share",
                impactMinutes = delta.delta,
                shareText = share,
            )
        }

        // Courses beyond the limit are summarised with a signed sum; e.g. remaining deltas of +40
        // and -35 give an impact of 5.
        val remainder = meaningful.drop(ATTRIBUTION_LIMIT)
        val remainderItem = remainder.takeIf { it.isNotEmpty() }?.let {
            ComparisonAttribution(
                title = "另有 ${it.size} 门课有变化",
                detail = "按变化量排序，只列前 $ATTRIBUTION_LIMIT 门",
                impactMinutes = it.sumOf { item -> item.delta },
                shareText = "—",
            )
        }

        // Counts cover every delta, not only the meaningful ones, so a new course with a small
        // change still counts here.
        val newCount = deltas.count { it.status == CourseDeltaStatus.NEW }
        val droppedCount = deltas.count { it.status == CourseDeltaStatus.DROPPED }
        val structureItem = if (newCount > 0 || droppedCount > 0) {
            ComparisonAttribution(
                title = "课程结构有变动",
                detail = "新增 $newCount 门、停开 $droppedCount 门",
                impactMinutes = 0,
                shareText = "—",
            )
        } else null

        // The calibration line is added only when the previous total is positive, which gives a
        // nonzero base for the comparison.
        val calibrationItem = if (previousValue > 0.0) {
            ComparisonAttribution(
                title = "总学时变化 ${totalMetric.deltaText} 分钟",
                detail = "对比基数 ${StatsTime.formatMinutesCompact(previousValue.toInt())}",
                impactMinutes = totalDelta,
                shareText = "100.0%",
            )
        } else null

        // The output order is: listed courses, the remainder summary, the structure change, then
        // calibration.
        return buildList {
            addAll(topItems)
            remainderItem?.let(::add)
            structureItem?.let(::add)
            calibrationItem?.let(::add)
        }
    }
}
