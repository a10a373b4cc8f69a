/*
 * Converts the JwApi data types to JSON text for a local cache and back, with one encode/decode
 * pair for each kind of data: grades grouped by term, grade detail items, exams, training plan,
 * teaching progress, textbook term options, textbook orders, schedule changes and announcements.
 * Each encoder builds org.json objects field by field and returns their toString(). Each decoder
 * parses that text using the same key names, so both sides of a pair must change together.
 * Decoders are lenient: missing keys become empty strings, 0 or false, and non-object array
 * entries are dropped. Any exception gives null for single-object kinds or an empty list for list
 * kinds, and no state is kept between calls.
 */
package com.cyrovio.schedule.core.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 教务数据本地缓存编解码。
 */
object JwCacheCodec {

    /* ─── 成绩（按学期分组） ─── */

    fun encodeGrades(grouped: JwApi.AllGradesGrouped): String {
        // byTerm becomes a JSON object keyed by the term string, and each value holds a summary
        // object and a grades array; for example, a term "T1" with two grades encodes as "T1":
        // {"summary": {...}, "grades": [{...}, {...}]}.
        val byTerm = JSONObject()
        grouped.byTerm.forEach { (term, result) ->
            val gradesArr = JSONArray()
            result.grades.forEach { gradesArr.put(encodeGrade(it)) }
            byTerm.put(
                term,
                JSONObject()
                    .put("summary", encodeSummary(result.summary))
                    .put("grades", gradesArr),
            )
        }
        // The term list is written as its own array next to byTerm, and decodeGrades rebuilds the
        // terms list from this array rather than from the byTerm keys.
        val termsArr = JSONArray()
        grouped.terms.forEach { termsArr.put(it) }
        return JSONObject()
            .put("terms", termsArr)
            .put("byTerm", byTerm)
            .toString()
    }

    /**
     * Returns null when raw is not a JSON object or when anything else throws while the result is
     * built. A missing "terms" or "byTerm" key gives an empty list or map instead, so "{}" decodes
     * to a result with no terms.
     */
    fun decodeGrades(raw: String): JwApi.AllGradesGrouped? = try {
        val root = JSONObject(raw)
        val termsArr = root.optJSONArray("terms") ?: JSONArray()
        // Every slot of the terms array is kept and read with optString, unlike the object arrays
        // below, which drop entries that are not objects.
        val terms = (0 until termsArr.length()).map { termsArr.optString(it) }
        val byTermObj = root.optJSONObject("byTerm") ?: JSONObject()
        val byTerm = mutableMapOf<String, JwApi.GradeResult>()
        // terms and byTerm are rebuilt independently. A term listed in "terms" with no byTerm
        // entry stays in the list without a GradeResult, and a byTerm key missing from "terms" is
        // still put into the map.
        val keys = byTermObj.keys()
        while (keys.hasNext()) {
            val term = keys.next()
            // A term whose value is not a JSON object is skipped and gets no map entry.
            val obj = byTermObj.optJSONObject(term) ?: continue
            val gradesArr = obj.optJSONArray("grades") ?: JSONArray()
            // Grade entries that are not objects are dropped, so [{...}, 7, {...}] yields two
            // grades.
            val grades = (0 until gradesArr.length()).mapNotNull { i ->
                gradesArr.optJSONObject(i)?.let { decodeGrade(it) }
            }
            // A missing or non-object summary is replaced by a zeroed one (counts 0, text fields
            // empty), so every decoded term still gets a GradeResult.
            val summary = obj.optJSONObject("summary")?.let { decodeSummary(it) }
                ?: JwApi.GradeSummary(0, "", "", "", 0, 0)
            byTerm[term] = JwApi.GradeResult(summary, grades)
        }
        JwApi.AllGradesGrouped(terms = terms, byTerm = byTerm)
    } catch (e: Exception) {
        null
    }

    /**
     * Writes all six summary fields under the names decodeSummary reads. The counts stay JSON
     * numbers, while credit, GPA and score are strings.
     */
    private fun encodeSummary(s: JwApi.GradeSummary): JSONObject = JSONObject()
        .put("totalCount", s.totalCount)
        .put("totalCredit", s.totalCredit)
        .put("avgGpa", s.avgGpa)
        .put("avgScore", s.avgScore)
        .put("failCount", s.failCount)
        .put("passCount", s.passCount)

    /**
     * Missing count keys read as 0 and missing text keys read as empty strings.
     */
    private fun decodeSummary(o: JSONObject): JwApi.GradeSummary = JwApi.GradeSummary(
        totalCount = o.optInt("totalCount", 0),
        totalCredit = o.optString("totalCredit"),
        avgGpa = o.optString("avgGpa"),
        avgScore = o.optString("avgScore"),
        failCount = o.optInt("failCount", 0),
        passCount = o.optInt("passCount", 0),
    )

    /**
     * Nullable fields are written as JSONObject.NULL instead of null because org.json's put with a
     * null value removes the key. Either way, decodeGrade reads them back as null.
     */
    private fun encodeGrade(g: JwApi.Grade): JSONObject = JSONObject()
        .put("index", g.index)
        .put("term", g.term)
        .put("courseCode", g.courseCode)
        .put("courseName", g.courseName)
        .put("groupName", g.groupName)
        .put("score", g.score)
        .put("credit", g.credit)
        .put("totalHours", g.totalHours)
        .put("gpa", g.gpa)
        .put("examType", g.examType)
        .put("examNature", g.examNature)
        .put("courseAttr", g.courseAttr)
        .put("supersededScore", g.supersededScore ?: JSONObject.NULL)
        .put("xs0101id", g.xs0101id ?: JSONObject.NULL)
        .put("jx0404id", g.jx0404id ?: JSONObject.NULL)
        .put("cj0708id", g.cj0708id ?: JSONObject.NULL)

    /**
     * Mirrors encodeGrade key for key. Non-nullable text fields default to "" and index defaults
     * to 0 when the key is absent.
     */
    private fun decodeGrade(o: JSONObject): JwApi.Grade = JwApi.Grade(
        index = o.optInt("index", 0),
        term = o.optString("term"),
        courseCode = o.optString("courseCode"),
        courseName = o.optString("courseName"),
        groupName = o.optString("groupName"),
        score = o.optString("score"),
        credit = o.optString("credit"),
        totalHours = o.optString("totalHours"),
        gpa = o.optString("gpa"),
        examType = o.optString("examType"),
        examNature = o.optString("examNature"),
        courseAttr = o.optString("courseAttr"),
        supersededScore = o.optStringOrNull("supersededScore"),
        xs0101id = o.optStringOrNull("xs0101id"),
        jx0404id = o.optStringOrNull("jx0404id"),
        cj0708id = o.optStringOrNull("cj0708id"),
    )

    /**
     * Turns a missing key, an explicit JSON null and an empty string all into null, so a nullable
     * field never comes back as "". For example, {"cj":""}, {"cj":null} and {} each give null,
     * while {"cj":"85"} gives "85".
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

    /* ─── 成绩详情（平时/期中/实验/期末分项） ─── */

    fun encodeGradeDetails(items: List<JwApi.GradeDetailItem>): String {
        // Produces a top-level JSON array with one object per item, in list order;
        // decodeGradeDetails expects exactly this array form.
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("index", it.index)
                    .put("finalScore", it.finalScore)
                    .put("finalRatio", it.finalRatio)
                    .put("labScore", it.labScore)
                    .put("labRatio", it.labRatio)
                    .put("midtermScore", it.midtermScore)
                    .put("midtermRatio", it.midtermRatio)
                    .put("regularScore", it.regularScore)
                    .put("regularRatio", it.regularRatio)
                    .put("totalScore", it.totalScore),
            )
        }
        return arr.toString()
    }

    /**
     * Text that is not a JSON array, including a cached object, makes the JSONArray constructor
     * throw. The catch turns that into an empty list, so a corrupt cache and an empty one both
     * come back as an empty list.
     */
    fun decodeGradeDetails(raw: String): List<JwApi.GradeDetailItem> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Non-object entries were dropped just above. Each remaining object yields an item,
            // with missing text fields as "" and index as 0.
            JwApi.GradeDetailItem(
                index = o.optInt("index", 0),
                finalScore = o.optString("finalScore"),
                finalRatio = o.optString("finalRatio"),
                labScore = o.optString("labScore"),
                labRatio = o.optString("labRatio"),
                midtermScore = o.optString("midtermScore"),
                midtermRatio = o.optString("midtermRatio"),
                regularScore = o.optString("regularScore"),
                regularRatio = o.optString("regularRatio"),
                totalScore = o.optString("totalScore"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /* ─── 考试安排 ─── */

    fun encodeExams(items: List<JwApi.ExamItem>): String {
        // Uses the same array shape as the grade details: one object per exam, with all twelve
        // fields written every time.
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("index", it.index)
                    .put("campus", it.campus)
                    .put("examCampus", it.examCampus)
                    .put("examSession", it.examSession)
                    .put("courseCode", it.courseCode)
                    .put("courseName", it.courseName)
                    .put("teacher", it.teacher)
                    .put("examTime", it.examTime)
                    .put("location", it.location)
                    .put("seatNumber", it.seatNumber)
                    .put("examNumber", it.examNumber)
                    .put("remark", it.remark),
            )
        }
        return arr.toString()
    }

    /**
     * For example, [{"index":2,"courseName":"X"},5] decodes to one ExamItem with index 2,
     * courseName "X" and every other field "", and the 5 is skipped. Text that fails to parse
     * gives an empty list.
     */
    fun decodeExams(raw: String): List<JwApi.ExamItem> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            JwApi.ExamItem(
                index = o.optInt("index", 0),
                campus = o.optString("campus"),
                examCampus = o.optString("examCampus"),
                examSession = o.optString("examSession"),
                courseCode = o.optString("courseCode"),
                courseName = o.optString("courseName"),
                teacher = o.optString("teacher"),
                examTime = o.optString("examTime"),
                location = o.optString("location"),
                seatNumber = o.optString("seatNumber"),
                examNumber = o.optString("examNumber"),
                remark = o.optString("remark"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /* ─── 培养方案 ─── */

    fun encodeTrainingPlan(r: JwApi.TrainingPlanResult): String {
        // Courses become an array of objects. The five nullable fields zsf, cj, pscj, qmcj and bz
        // use JSONObject.NULL so their keys stay present.
        val coursesArr = JSONArray()
        r.courses.forEach {
            coursesArr.put(
                JSONObject()
                    .put("category", it.category)
                    .put("group", it.group)
                    .put("courseCode", it.courseCode)
                    .put("courseName", it.courseName)
                    .put("completion", it.completion)
                    .put("nature", it.nature)
                    .put("attribute", it.attribute)
                    .put("credit", it.credit)
                    .put("lectureHours", it.lectureHours)
                    .put("practiceHours", it.practiceHours)
                    .put("computerHours", it.computerHours)
                    .put("exerciseHours", it.exerciseHours)
                    .put("experimentHours", it.experimentHours)
                    .put("extraHours", it.extraHours)
                    .put("totalHours", it.totalHours)
                    .put("semester", it.semester)
                    .put("zsf", it.zsf ?: JSONObject.NULL)
                    .put("cj", it.cj ?: JSONObject.NULL)
                    .put("pscj", it.pscj ?: JSONObject.NULL)
                    .put("qmcj", it.qmcj ?: JSONObject.NULL)
                    .put("bz", it.bz ?: JSONObject.NULL),
            )
        }
        // The plan's title, target and description sit at the top level next to the courses array.
        return JSONObject()
            .put("title", r.title)
            .put("target", r.target)
            .put("description", r.description)
            .put("courses", coursesArr)
            .toString()
    }

    /**
     * Returns null only when parsing or construction throws. A JSON object without "courses"
     * decodes to a plan with no courses and an empty title, target and description.
     */
    fun decodeTrainingPlan(raw: String): JwApi.TrainingPlanResult? = try {
        val root = JSONObject(raw)
        val arr = root.optJSONArray("courses") ?: JSONArray()
        val courses = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Nullable fields go through optStringOrNull, so an empty string cached for any of
            // them comes back as null.
            JwApi.TrainingPlanCourse(
                category = o.optString("category"),
                group = o.optString("group"),
                courseCode = o.optString("courseCode"),
                courseName = o.optString("courseName"),
                completion = o.optString("completion"),
                nature = o.optString("nature"),
                attribute = o.optString("attribute"),
                credit = o.optString("credit"),
                lectureHours = o.optString("lectureHours"),
                practiceHours = o.optString("practiceHours"),
                computerHours = o.optString("computerHours"),
                exerciseHours = o.optString("exerciseHours"),
                experimentHours = o.optString("experimentHours"),
                extraHours = o.optString("extraHours"),
                totalHours = o.optString("totalHours"),
                semester = o.optString("semester"),
                zsf = o.optStringOrNull("zsf"),
                cj = o.optStringOrNull("cj"),
                pscj = o.optStringOrNull("pscj"),
                qmcj = o.optStringOrNull("qmcj"),
                bz = o.optStringOrNull("bz"),
            )
        }
        JwApi.TrainingPlanResult(
            title = root.optString("title"),
            target = root.optString("target"),
            description = root.optString("description"),
            courses = courses,
        )
    } catch (e: Exception) {
        null
    }

    /* ─── 教学进度 ─── */

    fun encodeTeachingProgress(r: JwApi.TeachingProgressResult): String {
        // Each term's weeks list is stored in order as a plain string array, inside an object that
        // also holds the term's index and name.
        val termsArr = JSONArray()
        r.terms.forEach { t ->
            val weeksArr = JSONArray()
            t.weeks.forEach { weeksArr.put(it) }
            termsArr.put(
                JSONObject()
                    .put("index", t.index)
                    .put("term", t.term)
                    .put("weeks", weeksArr),
            )
        }
        return JSONObject()
            .put("terms", termsArr)
            .put("symbolLegend", r.symbolLegend)
            .toString()
    }

    /**
     * Follows the same fallback pattern as decodeTrainingPlan: null on an exception, and empty
     * collections or "" for missing keys.
     */
    fun decodeTeachingProgress(raw: String): JwApi.TeachingProgressResult? = try {
        val root = JSONObject(raw)
        val termsArr = root.optJSONArray("terms") ?: JSONArray()
        val terms = (0 until termsArr.length()).mapNotNull { i ->
            val o = termsArr.optJSONObject(i) ?: return@mapNotNull null
            // A term object without "weeks" gets an empty weeks list. Week entries map one for
            // one, so the decoded list keeps the stored length.
            val weeksArr = o.optJSONArray("weeks") ?: JSONArray()
            JwApi.TeachingProgressTerm(
                index = o.optInt("index", 0),
                term = o.optString("term"),
                weeks = (0 until weeksArr.length()).map { weeksArr.optString(it) },
            )
        }
        JwApi.TeachingProgressResult(
            terms = terms,
            symbolLegend = root.optString("symbolLegend"),
        )
    } catch (e: Exception) {
        null
    }

    /* ─── 教材学期下拉 ─── */

    fun encodeTextbookTerms(items: List<JwApi.CascadeOption>): String {
        val arr = JSONArray()
        // Each option is stored as {"dm": ..., "dmmc": ...}, using the property names of
        // CascadeOption as they stand.
        items.forEach { arr.put(JSONObject().put("dm", it.dm).put("dmmc", it.dmmc)) }
        return arr.toString()
    }

    /**
     * Non-object entries are skipped, and a missing dm or dmmc becomes "". Text that cannot be
     * parsed yields an empty list.
     */
    fun decodeTextbookTerms(raw: String): List<JwApi.CascadeOption> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            JwApi.CascadeOption(dm = o.optString("dm"), dmmc = o.optString("dmmc"))
        }
    } catch (e: Exception) {
        emptyList()
    }

    /* ─── 教材购买记录 ─── */

    fun encodeTextbookOrders(items: List<JwApi.TextbookOrderItem>): String {
        // All ten fields are written as given, and decodeTextbookOrders reads every one of them
        // back with optString.
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("textbookName", it.textbookName)
                    .put("isbn", it.isbn)
                    .put("author", it.author)
                    .put("publisher", it.publisher)
                    .put("edition", it.edition)
                    .put("unitPrice", it.unitPrice)
                    .put("discount", it.discount)
                    .put("quantity", it.quantity)
                    .put("totalPrice", it.totalPrice)
                    .put("term", it.term),
            )
        }
        return arr.toString()
    }

    /**
     * Order items carry no index field, so their position in the cached array is the only order
     * kept.
     */
    fun decodeTextbookOrders(raw: String): List<JwApi.TextbookOrderItem> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            JwApi.TextbookOrderItem(
                textbookName = o.optString("textbookName"),
                isbn = o.optString("isbn"),
                author = o.optString("author"),
                publisher = o.optString("publisher"),
                edition = o.optString("edition"),
                unitPrice = o.optString("unitPrice"),
                discount = o.optString("discount"),
                quantity = o.optString("quantity"),
                totalPrice = o.optString("totalPrice"),
                term = o.optString("term"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /* ─── 调停课 ─── */

    fun encodeScheduleChanges(items: List<JwApi.ScheduleChangeItem>): String {
        // Writes all sixteen fields. The original and adjusted week, time and location values are
        // stored as separate strings, and nothing here checks or combines them.
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("index", it.index)
                    .put("courseCode", it.courseCode)
                    .put("courseName", it.courseName)
                    .put("teacher", it.teacher)
                    .put("className", it.className)
                    .put("department", it.department)
                    .put("changeType", it.changeType)
                    .put("originalWeeks", it.originalWeeks)
                    .put("originalTime", it.originalTime)
                    .put("originalLocation", it.originalLocation)
                    .put("adjustWeekFrom", it.adjustWeekFrom)
                    .put("adjustWeekTo", it.adjustWeekTo)
                    .put("newTime", it.newTime)
                    .put("newLocation", it.newLocation)
                    .put("changeMethod", it.changeMethod)
                    .put("status", it.status),
            )
        }
        return arr.toString()
    }

    /**
     * Only index is read as a number (default 0); every other field is text that defaults to "".
     */
    fun decodeScheduleChanges(raw: String): List<JwApi.ScheduleChangeItem> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            JwApi.ScheduleChangeItem(
                index = o.optInt("index", 0),
                courseCode = o.optString("courseCode"),
                courseName = o.optString("courseName"),
                teacher = o.optString("teacher"),
                className = o.optString("className"),
                department = o.optString("department"),
                changeType = o.optString("changeType"),
                originalWeeks = o.optString("originalWeeks"),
                originalTime = o.optString("originalTime"),
                originalLocation = o.optString("originalLocation"),
                adjustWeekFrom = o.optString("adjustWeekFrom"),
                adjustWeekTo = o.optString("adjustWeekTo"),
                newTime = o.optString("newTime"),
                newLocation = o.optString("newLocation"),
                changeMethod = o.optString("changeMethod"),
                status = o.optString("status"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /* ─── 教务公告 ─── */

    fun encodeAnnouncements(items: List<JwApi.JwAnnouncementItem>): String {
        // Each announcement keeps isRead as a JSON boolean next to the string id, title and
        // publishTime.
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("title", it.title)
                    .put("publishTime", it.publishTime)
                    .put("isRead", it.isRead),
            )
        }
        return arr.toString()
    }

    /**
     * A cached item without isRead decodes with isRead false. Text that fails to parse gives an
     * empty list.
     */
    fun decodeAnnouncements(raw: String): List<JwApi.JwAnnouncementItem> = try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            JwApi.JwAnnouncementItem(
                id = o.optString("id"),
                title = o.optString("title"),
                publishTime = o.optString("publishTime"),
                isRead = o.optBoolean("isRead", false),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
