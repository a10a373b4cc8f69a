/*
 * Turns loosely typed status values into XxtWorkStatus or XxtExamStatus. work and exam first pass
 * the value through unwrap, which reduces a map-like value to one of its entries. Numbers are then
 * matched as whole codes, and strings go to workText or examText. Those helpers trim the text and
 * send integer text back into work or exam. Any other text is lowercased, stripped of spaces,
 * underscores and hyphens, and matched against fixed word lists, with anything unmatched ending as
 * UNKNOWN.
 */
package com.cyrovio.schedule.core.data.xxt

object XxtStatus {
    fun work(value: Any?): XxtWorkStatus = when (val status = unwrap(value)) {
        is Number -> when (status.intCode()) {
            0 -> XxtWorkStatus.NOT_STARTED
            1 -> XxtWorkStatus.SUBMITTED
            2 -> XxtWorkStatus.GRADED
            3 -> XxtWorkStatus.EXPIRED
            else -> XxtWorkStatus.UNKNOWN
        }
        is String -> workText(status)
        else -> XxtWorkStatus.UNKNOWN
    }

    fun exam(value: Any?): XxtExamStatus = when (val status = unwrap(value)) {
        is Number -> when (status.intCode()) {
            0 -> XxtExamStatus.NOT_STARTED
            1 -> XxtExamStatus.ONGOING
            2 -> XxtExamStatus.FINISHED
            else -> XxtExamStatus.UNKNOWN
        }
        is String -> examText(status)
        else -> XxtExamStatus.UNKNOWN
    }

    private fun workText(text: String): XxtWorkStatus {
        val normalized = text.trim()
        if (normalized.isEmpty()) return XxtWorkStatus.UNKNOWN
        // Integer text re-enters work as an Int, so " 1 " gives SUBMITTED exactly as the number 1
        // does.
        normalized.toIntOrNull()?.let { return work(it) }
        // Matching uses the normalized form: "Waiting_Review" becomes "waitingreview" and gives
        // SUBMITTED.
        return when (normalized.normalize()) {
            "已交", "submitted", "waitingreview", "waitinggrade", "已提交", "已上交", "待批阅",
            "待评分", "待批改", "已作答",
            "审核中", "handedin", "已交卷", "done",
            -> XxtWorkStatus.SUBMITTED
            "已完成", "completed", "graded", "finished", "scored",
            "已阅", "已批阅", "已评分", "已批改", "已通过",
            -> XxtWorkStatus.GRADED
            "missed",
            "overdue",
            "late",
            "未按时提交",
            "expired",
            "已逾期",
            "已超时",
            "已过期",
            "已错过",
            "已截止",
            "超时",
            "逾期",
            "错过",
            -> XxtWorkStatus.EXPIRED
            "未作答", "未交", "未完成", "pending", "todo", "notstarted",
            "未开始", "进行中", "未提交", "待提交", "inprogress", "待交",
            "待完成", "未参加", "unsubmitted", "unfinished",
            -> XxtWorkStatus.NOT_STARTED
            "unknown", "未知" -> XxtWorkStatus.UNKNOWN
            else -> XxtWorkStatus.UNKNOWN
        }
    }

    private fun examText(text: String): XxtExamStatus {
        val normalized = text.trim()
        if (normalized.isEmpty()) return XxtExamStatus.UNKNOWN
        normalized.toIntOrNull()?.let { return exam(it) }
        // A word can map differently here than in workText: "inprogress" is ONGOING for an exam
        // but NOT_STARTED for work.
        return when (normalized.normalize()) {
            "开考中",
            "started",
            "inprogress",
            "ongoing",
            "答题中",
            "考试中",
            "进行中",
            "已开始",
            -> XxtExamStatus.ONGOING
            "已完成",
            "已交卷",
            "已结束",
            "结束",
            "已提交",
            "completed",
            "finished",
            "submitted",
            "ended",
            "expired",
            "graded",
            "已过期",
            "已考完",
            "已截止",
            "已批阅",
            -> XxtExamStatus.FINISHED
            "待开始",
            "待考",
            "待考试",
            "pending",
            "notstarted",
            "未参加",
            "未作答",
            "未开始",
            "即将开始",
            -> XxtExamStatus.NOT_STARTED
            else -> XxtExamStatus.UNKNOWN
        }
    }

    private fun unwrap(value: Any?): Any? {
        // A value that XxtField.stringMap does not turn into a map is returned unchanged;
        // otherwise the status comes from XxtField.first with these keys.
        val map = XxtField.stringMap(value) ?: return value
        return XxtField.first(map, listOf("code", "status", "value", "text", "name", "label", "desc"))
    }

    private fun Number.intCode(): Int? {
        val double = toDouble()
        return if (double.isFinite() && double == double.toLong().toDouble()) {
            double.toInt()
        } else {
            null
        }
    }

    /**
     * Lowercases, then removes ASCII spaces, full-width spaces, underscores and hyphens.
     */
    private fun String.normalize(): String = lowercase()
        .replace(" ", "")
        .replace("　", "")
        .replace("_", "")
        .replace("-", "")
}
