package com.cyrovio.schedule.compose.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.ScheduleAdjustments
import com.cyrovio.schedule.core.domain.voice.AssignmentSpeechInput
import com.cyrovio.schedule.core.domain.voice.AssignmentSpeechRequest
import com.cyrovio.schedule.core.domain.voice.BriefCourse
import com.cyrovio.schedule.core.domain.voice.BriefExam
import com.cyrovio.schedule.core.domain.voice.BriefRequest
import com.cyrovio.schedule.core.domain.voice.BriefScope
import com.cyrovio.schedule.core.domain.voice.BriefTask
import com.cyrovio.schedule.core.domain.voice.CommandContext
import com.cyrovio.schedule.core.domain.voice.CourseSpeechInput
import com.cyrovio.schedule.core.domain.voice.ExamSpeechInput
import com.cyrovio.schedule.core.domain.voice.ExamSpeechRequest
import com.cyrovio.schedule.core.domain.voice.PlaybackDirective
import com.cyrovio.schedule.core.domain.voice.ReadAloudItem
import com.cyrovio.schedule.core.domain.voice.ReadAloudQueue
import com.cyrovio.schedule.core.domain.voice.ReadAloudStatus
import com.cyrovio.schedule.core.domain.voice.ScheduleSpeechRequest
import com.cyrovio.schedule.core.domain.voice.SpeechScript
import com.cyrovio.schedule.core.domain.voice.SpeechScriptFactory
import com.cyrovio.schedule.core.domain.voice.VoiceBriefGenerator
import com.cyrovio.schedule.core.domain.voice.VoiceCommand
import com.cyrovio.schedule.core.domain.voice.VoiceCommandIntent
import com.cyrovio.schedule.core.domain.voice.VoiceCommandParse
import com.cyrovio.schedule.core.domain.voice.VoiceCommandParser
import com.cyrovio.schedule.core.domain.voice.VoicePageTarget
import com.cyrovio.schedule.core.domain.voice.VoiceSettings
import com.cyrovio.schedule.core.domain.voice.VoiceSettingsCodec
import com.cyrovio.schedule.core.domain.voice.VoiceSource
import com.cyrovio.schedule.core.domain.voice.speechScriptOf
import java.time.LocalDate
import java.time.LocalTime

private const val KEY_VOICE_SETTINGS = "voice_settings"

/** 设备朗读：系统 TextToSpeech；每句读完（onDone）回调 [onDone]。引擎就绪前要读的句子先留着。 */
class VoiceSpeaker(context: Context, private val onDone: () -> Unit) {
    private val main = Handler(Looper.getMainLooper())
    private var ready = false
    private var pending: Pair<String, VoiceSettings>? = null
    private var sequence = 0
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        pending?.takeIf { ready }?.let { (text, settings) -> pending = null; speak(text, settings) }
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) { main.post(onDone) }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { main.post(onDone) }
        })
    }

    fun speak(text: String, settings: VoiceSettings) {
        if (!ready) { pending = text to settings; return }
        tts.setSpeechRate(settings.effectiveRate())
        tts.setPitch(settings.pitch)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "voice-${++sequence}")
    }

    fun stop() { pending = null; tts.stop() }

    fun shutdown() = tts.shutdown()
}

/**
 * 语音朗读：首页（朗读稿 + 队列 + 指令栏）、设置、命令帮助与简报，页内切换。
 * 指令栏里的文字就是识别出的一句话：解析后按意图从课表、考试与日程里作答，答案装进朗读队列读出来。
 */
@Composable
fun VoiceRoute(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = vm.core.prefs
    val store = vm.repo.courseStore
    val semester = vm.repo.semesterStore
    var page by rememberSaveable { mutableStateOf("home") }
    var settings by remember {
        mutableStateOf(prefs.getString(KEY_VOICE_SETTINGS)?.let { VoiceSettingsCodec.decode(it).settings } ?: VoiceSettings())
    }
    var scope by remember { mutableStateOf(BriefScope.Today) }
    var commandText by remember { mutableStateOf("") }
    var commandResult by remember { mutableStateOf<VoiceCommandParse?>(null) }
    var muted by remember { mutableStateOf(emptySet<String>()) }
    val queue = remember { ReadAloudQueue() }
    var snapshot by remember { mutableStateOf(queue.snapshot()) }
    var speakerRef by remember { mutableStateOf<VoiceSpeaker?>(null) }
    var currentScript by remember { mutableStateOf<SpeechScript?>(null) }

    fun speakCurrent() {
        snapshot = queue.snapshot()
        val current = snapshot.current ?: return
        if (snapshot.status != ReadAloudStatus.Playing && snapshot.status != ReadAloudStatus.Interrupted) return
        if (current.segmentId in muted) { queue.next(); return speakCurrent() }
        speakerRef?.speak(current.spokenText, settings)
    }
    val speaker = remember {
        VoiceSpeaker(context) {
            queue.next()
            speakCurrent()
        }.also { speakerRef = it }
    }
    DisposableEffect(speaker) { onDispose { speaker.shutdown() } }

    fun coursesOn(date: LocalDate) = semester.selectedTerm().let { term ->
        ScheduleAdjustments.coursesForDate(
            store.filterByTerm(store.courses(), term), date, semester.semesterStart(term), semester.totalWeeks(term),
            vm.repo.holidayStore.entries(),
        ).sortedBy { it.startSection }
    }
    fun clock(section: Int, end: Boolean): String =
        PeriodTimeline.slotFor(store.timeSlots(), section)?.let { if (end) it.endTime else it.startTime }.orEmpty()
    fun minute(text: String): Int? = PeriodTimeline.parseClock(text)?.let(PeriodTimeline::minuteOfDay)
    fun dateLabel(date: LocalDate) = "${date.monthValue}月${date.dayOfMonth}日"
    fun weekdayLabel(date: LocalDate) = "周" + "一二三四五六日"[date.dayOfWeek.value - 1]

    fun scheduleScript(date: LocalDate, only: String? = null): SpeechScript {
        val courses = coursesOn(date).filter { only == null || it.name.contains(only) }
        return SpeechScriptFactory.schedule(
            ScheduleSpeechRequest(
                dateLabel = dateLabel(date),
                weekdayLabel = weekdayLabel(date),
                weekNumber = semester.currentWeekNumber(semester.semesterStart(), date),
                courses = courses.map {
                    CourseSpeechInput(
                        it.id, it.name, it.teacher, it.position, it.day, it.startSection, it.endSection,
                        clock(it.startSection, false), clock(it.endSection, true), it.weeks, it.remark, it.colorIndex,
                    )
                },
                options = settings.toScriptOptions(),
            ),
        )
    }
    fun examsOn(date: LocalDate?) = store.exams().filter { date == null || it.examTime.startsWith(date.toString()) }
    fun examTimes(time: String) = Regex("\\d{1,2}:\\d{2}").findAll(time).map { it.value }.toList()
    fun tasksFrom(date: LocalDate) = store.customEvents().filter { it.date >= date.toString() }.sortedWith(compareBy({ it.date }, { it.startTime }))

    fun briefOf(s: BriefScope) = LocalDate.now().plusDays(if (s == BriefScope.Today) 0 else 1).let { date ->
        fun brief(d: LocalDate) = coursesOn(d).map {
            BriefCourse(
                it.id, it.name, it.teacher, it.position, it.startSection, it.endSection,
                minute(clock(it.startSection, false)) ?: (8 * 60), minute(clock(it.endSection, true)) ?: (8 * 60 + 45), it.colorIndex,
            )
        }
        VoiceBriefGenerator.generate(
            BriefRequest(
                scope = s,
                date = date,
                nowMinuteOfDay = LocalTime.now().let { it.hour * 60 + it.minute },
                courses = brief(date),
                tasks = tasksFrom(date).filter { it.date == date.toString() }.map {
                    BriefTask(it.id, it.title, it.type, minute(it.startTime), "${it.date} ${it.startTime}".trim())
                },
                exams = examsOn(date).map { exam ->
                    val times = examTimes(exam.examTime)
                    BriefExam(
                        exam.searchId(), exam.courseName, times.getOrNull(0)?.let(::minute) ?: (9 * 60),
                        times.getOrNull(1)?.let(::minute) ?: (11 * 60), exam.location, exam.seatNumber, exam.examType ?: "考试",
                    )
                },
                tomorrowCourses = brief(date.plusDays(1)),
                scriptOptions = settings.toScriptOptions(),
            ),
        )
    }

    fun load(script: SpeechScript, play: Boolean) {
        speaker.stop()
        queue.clear()
        queue.enqueueAll(script.segments.map { ReadAloudItem.fromSegment(it, VoiceSource.Schedule, title = script.title) })
        currentScript = script
        if (play) queue.play()
        speakCurrent()
    }
    fun answer(title: String, text: String) = load(speechScriptOf(title, text, options = settings.toScriptOptions()), true)
    fun saveSettings(next: VoiceSettings) {
        settings = next
        prefs.putString(KEY_VOICE_SETTINGS, VoiceSettingsCodec.encode(next))
    }

    fun execute(command: VoiceCommand) {
        val today = LocalDate.now()
        when (command.intent) {
            VoiceCommandIntent.ReadSchedule -> {
                val target = command.dayTarget
                val date = when {
                    target == "tomorrow" -> today.plusDays(1)
                    target == "dayAfter" -> today.plusDays(2)
                    target == "dayAfterAfter" -> today.plusDays(3)
                    target == "yesterday" -> today.minusDays(1)
                    target != null && target.startsWith("weekday:") -> {
                        val day = target.removePrefix("weekday:").toIntOrNull() ?: 1
                        today.plusDays((day - today.dayOfWeek.value).toLong() + 7L * (command.weekNumber?.takeIf { it in -1..1 } ?: 0))
                    }
                    else -> today
                }
                load(scheduleScript(date, command.courseSlot?.normalized), true)
            }
            VoiceCommandIntent.ReadExams -> load(
                SpeechScriptFactory.exams(
                    ExamSpeechRequest(
                        dateLabel(today),
                        examsOn(null).map { exam ->
                            val times = examTimes(exam.examTime)
                            ExamSpeechInput(
                                exam.searchId(), exam.courseName, exam.examTime.substringBefore(' '), times.getOrElse(0) { "" },
                                times.getOrElse(1) { "" }, exam.location, exam.seatNumber, exam.examType.orEmpty(),
                            )
                        },
                        settings.toScriptOptions(),
                    ),
                ),
                true,
            )
            VoiceCommandIntent.ReadAssignments -> load(
                SpeechScriptFactory.assignments(
                    AssignmentSpeechRequest(
                        dateLabel(today),
                        tasksFrom(today).map {
                            AssignmentSpeechInput(it.id, it.title, it.type, "${it.date} ${it.startTime}".trim(), dueSoon = it.date == today.toString(), note = it.remark)
                        },
                        settings.toScriptOptions(),
                    ),
                ),
                true,
            )
            VoiceCommandIntent.ReadBriefing -> load(briefOf(scope).script, true)
            VoiceCommandIntent.Playback -> {
                val directive = command.playback ?: PlaybackDirective.Play
                if (directive == PlaybackDirective.Stop || directive == PlaybackDirective.Pause) speaker.stop()
                queue.apply(directive)
                speakCurrent()
            }
            VoiceCommandIntent.SetSpeed -> {
                val speed = (command.speed ?: when (command.canonicalPhrase) {
                    "快一点" -> settings.speed + 0.25f
                    "慢一点" -> settings.speed - 0.25f
                    else -> settings.speed
                }).coerceIn(0.5f, 2.0f)
                saveSettings(settings.copy(speed = speed))
                answer("语速", "语速已调到 ${"%.2f".format(speed).trimEnd('0').trimEnd('.')} 倍。")
            }
            VoiceCommandIntent.Search -> {
                val key = (command.courseSlot ?: command.querySlot)?.normalized.orEmpty()
                val found = store.filterByTerm(store.courses(), semester.selectedTerm())
                    .filter { key.isNotBlank() && (it.name.contains(key) || it.position.contains(key) || it.teacher.contains(key)) }
                    .sortedWith(compareBy({ it.day }, { it.startSection }))
                val text = if (found.isEmpty()) "没有找到「$key」相关的课程。" else found.joinToString("") {
                    "${it.name}，周${"一二三四五六日".getOrElse(it.day - 1) { '?' }}第${it.startSection}到${it.endSection}节，" +
                        "地点${it.position.ifBlank { "未填写" }}，${it.teacher.ifBlank { "老师未填写" }}。"
                }
                answer("查找 $key", text)
            }
            VoiceCommandIntent.OpenPage -> when (command.pageTarget) {
                VoicePageTarget.VoiceSettings -> page = "settings"
                VoicePageTarget.CommandHelp -> page = "help"
                VoicePageTarget.Briefing -> page = "briefing"
                VoicePageTarget.Exams -> vm.navigate("exam")
                VoicePageTarget.Assignments -> vm.navigate("events")
                VoicePageTarget.Schedule, VoicePageTarget.Home -> vm.navigate("week")
                VoicePageTarget.VoiceHome, null -> page = "home"
            }
            VoiceCommandIntent.Help -> page = "help"
            VoiceCommandIntent.Unknown -> answer(
                "没有听懂",
                "没有听懂「${command.rawText.trim()}」。" + commandResult?.suggestions.orEmpty().take(3)
                    .joinToString("、", prefix = "可以试试：", postfix = "。") { it.phrase },
            )
        }
    }

    fun submit(text: String) {
        val parse = VoiceCommandParser.parseAll(
            text,
            CommandContext(store.courses().map { it.name }, settings.speed),
        )
        commandResult = parse
        parse.commands.ifEmpty { listOf(parse.single()) }.forEach(::execute)
    }

    BackHandler(page != "home") { page = "home" }
    when (page) {
        "settings" -> VoiceSettingsScreen(
            settings = settings,
            onChange = ::saveSettings,
            onBack = { page = "home" },
            onOpenHelp = { page = "help" },
            onReset = { saveSettings(VoiceSettings()) },
        )
        "help" -> VoiceCommandHelpScreen(
            onBack = { page = "home" },
            onTryCommand = { commandText = it; page = "home"; submit(it) },
            onOpenVoiceSettings = { page = "settings" },
        )
        "briefing" -> {
            val brief = remember(scope, settings, vm.dataRevision) { briefOf(scope) }
            BriefingScreen(
                brief = brief,
                scope = scope,
                onScopeChange = { scope = it },
                onBack = { page = "home" },
                onPlay = { load(brief.script, true); page = "home" },
                onAction = { commandText = it; page = "home"; submit(it) },
                onOpenSettings = { page = "settings" },
            )
        }
        else -> {
            LaunchedEffect(Unit) { if (currentScript == null) load(scheduleScript(LocalDate.now()), false) }
            val script = currentScript ?: return
            VoiceHomeScreen(
                script = script,
                snapshot = snapshot,
                speed = settings.speed,
                commandText = commandText,
                commandResult = commandResult,
                mutedSegmentIds = muted,
                onCommandTextChange = { commandText = it },
                onCommandSubmit = { submit(commandText) },
                onCommandSuggestion = { commandText = it.phrase; submit(it.phrase) },
                onPlayPause = {
                    if (snapshot.status == ReadAloudStatus.Playing) { speaker.stop(); queue.pause() }
                    else if (snapshot.status == ReadAloudStatus.Completed) currentScript?.let { load(it, true) }
                    else queue.play()
                    speakCurrent()
                },
                onPrevious = { queue.previous(); speakCurrent() },
                onNext = { queue.skip(); speakCurrent() },
                onRepeat = { queue.repeat(); speakCurrent() },
                onStop = { speaker.stop(); queue.stop(); snapshot = queue.snapshot() },
                onSegmentPlay = { queue.jumpTo(it); speakCurrent() },
                onSegmentRepeat = { queue.jumpTo(it); queue.repeat(); speakCurrent() },
                onSegmentMute = { id -> muted = if (id in muted) muted - id else muted + id },
                onOpenSettings = { page = "settings" },
                onOpenHelp = { page = "help" },
                onOpenBriefing = { page = "briefing" },
                onBack = onBack,
            )
        }
    }
}

private fun com.cyrovio.schedule.core.model.Exam.searchId(): String = "$courseCode@$examTime@$location"
