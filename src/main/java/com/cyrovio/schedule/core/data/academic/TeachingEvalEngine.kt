/*
 * Checks evaluation submissions against a form, scores them, aggregates them per question, and
 * builds a tagged profile for a teacher. scoreOf is the single scoring path: summarize averages
 * its totals and distribution buckets them. summarize builds one summary per question through
 * summarizeQuestion. profile runs summarize for each form that has submissions, pools the
 * per-question rates by dimension, and passes the result to buildTags. The object holds no state,
 * so calls can come in any order.
 */
package com.cyrovio.schedule.core.data.academic

import kotlin.math.abs

/**
 * 教学评价引擎（纯函数）。
 *
 * 完成三件事：
 *   1. [validate]   —— 提交前校验（必答未填、分数越界、选项不在选项表）。
 *   2. [summarize]  —— 把多份提交聚合成每题统计 + 综合得分（含加权）。
 *   3. [profile]    —— 给老师画出"教学画像"（维度雷达 + 标签）。
 *
 * 设计原则：
 *   - 与 UI 解耦；不持有状态，传入数据返回结果。
 *   - 数值用 [TranscriptNumbers] 处理 IEEE 754 浮点毛刺。
 *   - 任何边界值（无样本 / 空维度 / 极值）都安全返回（不抛错）。
 */
object TeachingEvalEngine {

    /* ---------- 1. 提交校验 ----------------------------------------------- */
    fun validate(form: EvalForm, submission: EvalSubmission): EvalValidation {
        // Each question adds its title to at most one list, because every branch below picks
        // either missing or outOfRange.
        val missing = ArrayList<String>()
        val outOfRange = ArrayList<String>()
        for (q in form.questions) {
            val answer = submission.answer(q.id)
            // An absent answer is only reported when the question is required; optional blanks
            // skip the type checks entirely.
            if (answer == null) {
                if (q.required) missing += q.title
                continue
            }
            when (q.type) {
                EvalQuestionType.Score -> {
                    val s = answer.score
                    // A null score counts as missing only for required questions. The upper bound
                    // allows 1e-9 slack, so with maxScore 5 a score of 5.0000000001 still passes.
                    if (s == null) {
                        if (q.required) missing += q.title
                    } else if (s < 0.0 || s > q.maxScore + 1e-9) {
                        outOfRange += q.title
                    }
                }
                EvalQuestionType.SingleChoice, EvalQuestionType.MultipleChoice -> {
                    // The option check runs only when the choice list is not an empty required
                    // one, so an empty list on an optional question passes.
                    if (q.required && answer.choices.isEmpty()) missing += q.title
                    else if (answer.choices.any { it !in q.options }) outOfRange += q.title
                }
                EvalQuestionType.Text -> {
                    // Whitespace-only text is treated as unanswered.
                    if (q.required && answer.text.isBlank()) missing += q.title
                }
            }
        }
        // The submission is valid only when both lists are empty.
        return EvalValidation(missing.isEmpty() && outOfRange.isEmpty(), missing, outOfRange)
    }

    /* ---------- 2. 单份得分 ----------------------------------------------- */
    /** 某次提交的原始总分（加权）。仅 Score 题参与。 */
    fun scoreOf(form: EvalForm, submission: EvalSubmission): Double {
        var total = 0.0
        for (q in form.questions) {
            if (q.type != EvalQuestionType.Score) continue
            // Missing answers or null scores add nothing. Out-of-range scores are clamped rather
            // than rejected: with maxScore 5 and weight 2, a score of 6 adds 10.
            val s = submission.answer(q.id)?.score ?: continue
            total += s.coerceIn(0.0, q.maxScore) * q.weight
        }
        return TranscriptNumbers.trimNum(total).toDouble()
    }

    /* ---------- 3. 聚合统计 ----------------------------------------------- */
    /**
     * 把同一教师/课程下的多份提交聚合成统计结果。
     * 调用方负责传入对应 [form] 版本的提交列表。
     */
    fun summarize(form: EvalForm, submissions: List<EvalSubmission>): EvalFormSummary {
        // With no submissions, avg is forced to 0.0, because average() on an empty list would give
        // NaN.
        val totals = submissions.map { scoreOf(form, it) }
        val avg = if (totals.isEmpty()) 0.0 else TranscriptNumbers.trimNum(totals.average()).toDouble()
        val questionSummaries = form.questions.map { q ->
            summarizeQuestion(q, submissions)
        }
        return EvalFormSummary(form, submissions.size, avg, form.maxTotal, questionSummaries)
    }

    fun summarizeQuestion(
        q: EvalQuestion,
        submissions: List<EvalSubmission>,
    ): EvalQuestionSummary {
        // Submissions with no answer to this question are dropped, so count reflects only answered
        // submissions.
        val answers = submissions.mapNotNull { it.answer(q.id) }
        return when (q.type) {
            EvalQuestionType.Score -> {
                // max and min use raw scores, which are not clamped the way scoreOf clamps them.
                val scores = answers.mapNotNull { it.score }
                EvalQuestionSummary(
                    question = q,
                    count = scores.size,
                    average = if (scores.isEmpty()) null else TranscriptNumbers.trimNum(scores.average()).toDouble(),
                    max = scores.maxOrNull(),
                    min = scores.minOrNull(),
                )
            }
            EvalQuestionType.SingleChoice, EvalQuestionType.MultipleChoice -> {
                val counter = LinkedHashMap<String, Int>()
                // Seeding every option with 0 keeps option order and reports unchosen options.
                // Choices outside the options are appended after them with their own counts.
                q.options.forEach { counter[it] = 0 }
                answers.forEach { ans -> ans.choices.forEach { c -> counter[c] = (counter[c] ?: 0) + 1 } }
                EvalQuestionSummary(
                    question = q,
                    count = answers.size, average = null, max = null, min = null,
                    choiceCounts = counter,
                )
            }
            // Keeps up to the first 20 trimmed, non-empty texts, in submission order.
            EvalQuestionType.Text -> EvalQuestionSummary(
                question = q,
                count = answers.size, average = null, max = null, min = null,
                textSamples = answers.map { it.text.trim() }.filter { it.isNotEmpty() }.take(20),
            )
        }
    }

    /* ---------- 4. 教学画像 ----------------------------------------------- */
    /**
     * 给一位老师画"教学画像"。聚合其名下所有 [forms] 的提交。
     * 标签规则：
     *   - 评分等级：≥0.9 优秀 / ≥0.8 良好 / ≥0.6 一般 / 否则待改进
     *   - 维度：按 [EvalQuestion.dimension] 分组求平均得分率，挑最高/最低作为最强/最弱维度
     */
    fun profile(
        teacher: String,
        forms: List<EvalForm>,
        allSubmissions: List<Pair<String, List<EvalSubmission>>>,
    ): TeacherEvalProfile {
        // rates holds one averageTotal/maxTotal ratio per form. dims accumulates a running sum and
        // count of per-question score rates for each dimension.
        var totalSubmissions = 0
        val rates = ArrayList<Double>()
        val dims = LinkedHashMap<String, Pair<Double, Int>>() // dim -> (sum, count)
        forms.forEach { f ->
            val subs = allSubmissions.firstOrNull { it.first == f.id }?.second ?: emptyList()
            if (subs.isEmpty()) return@forEach
            totalSubmissions += subs.size
            val sum = summarize(f, subs)
            // A form with maxTotal ≤ 0 still adds its submissions to the total but contributes no
            // rate.
            if (f.maxTotal > 0) rates += sum.averageTotal / f.maxTotal
            sum.questionSummaries.forEach { qs ->
                val r = qs.scoreRate ?: return@forEach
                val key = qs.question.dimension.ifBlank { "综合" }
                val (s, c) = dims[key] ?: (0.0 to 0)
                dims[key] = (s + r) to (c + 1)
            }
        }
        val overall = if (rates.isEmpty()) 0.0 else TranscriptNumbers.trimNum(rates.average()).toDouble()
        // Each dimension rate is the plain mean of its question rates, e.g. 0.8 and 1.0 give 0.9.
        // The count is never zero, because every entry is created with a count of 1.
        val dimAvg = dims.mapValues { (_, v) -> TranscriptNumbers.trimNum(v.first / v.second).toDouble() }
        // Empty dims yield empty strings for both keys. On ties, the first dimension in insertion
        // order wins.
        val best = dimAvg.maxByOrNull { it.value }?.key.orEmpty()
        val worst = dimAvg.minByOrNull { it.value }?.key.orEmpty()
        val tags = buildTags(overall, dimAvg, totalSubmissions)
        return TeacherEvalProfile(
            teacher = teacher,
            forms = forms.size,
            submissions = totalSubmissions,
            scoreRate = overall,
            dimensionRates = dimAvg,
            bestDimension = best,
            worstDimension = worst,
            tags = tags,
        )
    }

    private fun buildTags(
        rate: Double,
        dims: Map<String, Double>,
        submissions: Int,
    ): List<String> {
        val out = ArrayList<String>()
        // "样本不足" is added alongside, not instead of, the grade tag.
        if (submissions < 5) out += "样本不足"
        // For example, rate 0.85 fails the first check and matches ≥0.8, giving "评价良好".
        when {
            rate >= 0.9 -> out += "评价优秀"
            rate >= 0.8 -> out += "评价良好"
            rate >= 0.6 -> out += "评价一般"
            else        -> out += "有待改进"
        }
        // 得分率 ≥0.9 的维度，最多取两个给 tag
        val strong = dims.entries.filter { it.value >= 0.9 }.map { it.key }.take(2)
        // dims keeps the order in which dimensions were first met across forms, so that order
        // decides which strong and weak dimensions are tagged.
        strong.forEach { out += "$it 突出" }
        // 得分率 <0.6 的维度，取第一个给 tag
        val weak = dims.entries.filter { it.value < 0.6 }.map { it.key }.take(1)
        weak.forEach { out += "$it 偏弱" }
        return out
    }

    /* ---------- 5. 工具：分布直方 -------------------------------------------- */
    /** 把分数落到 N 个直方桶（默认 5 桶：[0-20%] [20-40%] ...），便于画图。 */
    fun distribution(
        form: EvalForm,
        submissions: List<EvalSubmission>,
        buckets: Int = 5,
    ): List<Int> {
        // Non-positive bucket counts or a non-positive maxTotal produce an empty list rather than
        // dividing by zero.
        if (buckets <= 0) return emptyList()
        val max = form.maxTotal.takeIf { it > 0 } ?: return emptyList()
        val out = IntArray(buckets)
        submissions.forEach { s ->
            val score = scoreOf(form, s)
            // With 5 buckets, a ratio of 0.45 maps to 2.25 and so index 2, while a ratio of 1.0
            // maps to 5 and is clamped to index 4.
            val ratio = (score / max).coerceIn(0.0, 1.0)
            // ratio==1.0 落到最后一桶
            val idx = (ratio * buckets).toInt().coerceIn(0, buckets - 1)
            out[idx]++
        }
        return out.toList()
    }

    /* ---------- 6. 工具：环比 ----------------------------------------------- */
    /** 比较两份问卷得分率（环比）。返回 current - previous。 */
    fun delta(current: EvalFormSummary, previous: EvalFormSummary): Double =
        TranscriptNumbers.trimNum(current.scoreRate - previous.scoreRate).toDouble()

    /** 判断两个数之差是否小于 [eps]（默认 1e-6）。 */
    fun near(a: Double, b: Double, eps: Double = 1e-6): Boolean = abs(a - b) < eps
}
