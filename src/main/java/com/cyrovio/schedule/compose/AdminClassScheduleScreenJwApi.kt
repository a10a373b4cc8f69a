/*
 * Renders a class timetable lookup: a text field searches class names, the user picks one
 * suggestion, and a button fetches that class's courses for the current term. The admin page data
 * is loaded once on entry, and nothing is drawn until it arrives. Remembered Compose state links
 * the steps: typing clears the selection, picking a class closes the suggestions, and the button
 * stays disabled while loading or while no class is picked. Page-load and query failures go
 * through fail, while search failures are dropped silently.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AdminClassScheduleScreen(api: JwApi, onLoginRequired: () -> Unit) {
    var pageData by remember { mutableStateOf<JwApi.AdminClassPageData?>(null) }
    var term by remember { mutableStateOf("") }
    var college by remember { mutableStateOf("") }
    var grade by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var selectedClass by remember { mutableStateOf<JwApi.CascadeOption?>(null) }
    var classOptions by remember { mutableStateOf(emptyList<JwApi.CascadeOption>()) }
    var searching by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    var courses by remember { mutableStateOf(emptyList<JwApi.ImportedCourse>()) }
    val scope = rememberCoroutineScope()

    // Login-related failures go back to the login flow; everything else is shown as an error.
    fun fail(e: Exception) {
        // A non-ApiException, or an ApiException with a null message, gets the prefixed text with
        // the exception's own message.
        val msg = (e as? ApiException)?.message ?: "查询异常：${e.message}"
        if (msg.contains("登录")) onLoginRequired() else errorMessage = msg
    }

    // The page data comes first; the term starts at the current semester.
    LaunchedEffect(Unit) {
        // If this fails, pageData stays null and the early return below keeps the card hidden.
        try { val d = api.fetchAdminClassPage(); pageData = d; term = d.currentSemester } catch (e: Exception) { fail(e) }
    }
    // A chosen class or a blank text clears the suggestions; otherwise the typed text is searched
    // after a short pause, and a failed search only empties the list.
    LaunchedEffect(query, selectedClass, college, grade) {
        if (selectedClass != null || query.isBlank()) { classOptions = emptyList(); return@LaunchedEffect }
        // Changing any key cancels the running effect, so fast typing keeps restarting this pause
        // and only the last text reaches the search.
        delay(300)
        classOptions = try { api.searchAdminClass(query, college, grade) } catch (e: Exception) { emptyList() }
    }

    // The card is not drawn until the page data has loaded.
    val data = pageData ?: return
    AhutCard("班级课表查询", modifier = Modifier.padding(horizontal = 16.dp)) {
        // Editing the text drops the chosen class, which disables the button and lets suggestions
        // come back.
        AhutTextField(query, { query = it; selectedClass = null }, "输入名称搜索", modifier = Modifier.fillMaxWidth(), label = "班级")
        // Suggestions stay visible until a class is picked.
        if (classOptions.isNotEmpty() && selectedClass == null) {
            Spacer(Modifier.height(6.dp))
            classOptions.forEach { opt ->
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { selectedClass = opt; query = opt.dmmc; classOptions = emptyList() }
                        .padding(vertical = 8.dp), contentAlignment = Alignment.TopStart,
                ) { AhutText(opt.dmmc, palAccent, 13, FontWeight.Medium) }
            }
        }

        Spacer(Modifier.height(8.dp))
        AhutButton(
            text = if (loading) "查询中…" else "查询课表",
            onClick = {
                val sel = selectedClass ?: run { errorMessage = "请选择学期和班级"; return@AhutButton }
                loading = true; errorMessage = ""; courses = emptyList()
                scope.launch {
                    try {
                        courses = api.queryAdminClassSchedule(data, sel, term, college, grade)
                    } catch (e: Exception) {
                        fail(e)
                    } finally {
                        // Runs on success and on failure, so the button always becomes usable
                        // again.
                        loading = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && selectedClass != null,
        )
    }
}
