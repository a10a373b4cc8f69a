/*
 * Draws one assignment card for a lazy list, chosen by an index into items; the class itself is
 * the composable item lambda. Each card has a title row with status and marker, then the course
 * and the optional question count, then a deadline block and a details button. The category string
 * cat decides what appears: no status text for "unsubmitted" and no deadline block for
 * "completed". Reading nowTs.value during composition ties the countdown to that state, so the
 * card recomposes whenever the shared timestamp changes.
 */
package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.core.network.XxtApi
import com.kyant.backdrop.Backdrop

private class WorkListItem(
    private val items: List<XxtApi.XxtWork>,
    private val backdrop: Backdrop,
    private val cat: String,
    private val vm: AppViewModel,
    private val colors: Map<String, Color>,
    private val label: String,
    private val nowTs: MutableState<Long>
) : @Composable (LazyItemScope, Int) -> Unit {
            @Composable
            override fun invoke(p1: LazyItemScope, p2: Int) {
                // p2 must be a valid index into items, or list access throws
                // IndexOutOfBoundsException.
                val work = items[p2]
                XxtCard(backdrop) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the title take all the free width, which pushes the
                        // status and marker to the right edge.
                        T(text = work.workName.ifEmpty { "未命名作业" }, color = xxtTextPrimary, fontSize = 14, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        if (cat != "unsubmitted") {
                            // An empty server status falls back to the category label, and a
                            // category missing from colors uses the helper color.
                            val statusText = work.status.ifEmpty { label }
                            T(text = statusText, color = colors[cat] ?: xxtTextHelper, fontSize = 11, fontWeight = FontWeight.Bold)
                        }
                        if (work.hasRedPoint) {
                            T(text = " ●", color = xxtWarn, fontSize = 11)
                        }
                    }
                    val course = work.courseName.ifEmpty { "未知课程" }
                    T(text = course, color = xxtTextHelper, fontSize = 11, modifier = Modifier.padding(top = 3.dp))
                    if (work.questionCount.isNotEmpty()) {
                        T(text = work.questionCount, color = xxtTextHelper, fontSize = 11, modifier = Modifier.padding(top = 2.dp))
                    }
                    if (cat != "completed") {
                        // Remaining time is computed only when a deadline string exists. If that
                        // result is empty, the server-supplied deadlineRemaining is shown instead.
                        val remaining = if (work.deadline.isNotEmpty()) computeRemaining(work.deadline, nowTs.value) else ""
                        val deadlineStr = remaining.ifEmpty { work.deadlineRemaining }
                        // Highlighted as a warning once either the computed or the server-side text says it is past due
                        val urgent = remaining.startsWith("已截止") || work.deadlineRemaining.startsWith("已截止")
                        // With a deadline, it shows the date and the remaining text side by side.
                        // Without a deadline, it shows only the remaining text, and with neither
                        // it shows a hint. Example: deadline "" and deadlineRemaining non-empty
                        // gives remaining "", so deadlineStr takes the server text and the else-if
                        // branch runs.
                        if (work.deadline.isNotEmpty()) {
                            Row(modifier = Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                                T(text = "截止：${work.deadline}", color = xxtTextHelper, fontSize = 11)
                                if (deadlineStr.isNotEmpty()) {
                                    Spacer(modifier = Modifier.width(6.dp))
                                    T(text = deadlineStr, color = if (urgent) xxtWarn else xxtOrange, fontSize = 11, fontWeight = FontWeight.Bold)
                                }
                            }
                        } else if (deadlineStr.isNotEmpty()) {
                            T(text = deadlineStr, color = if (urgent) xxtWarn else xxtOrange, fontSize = 11, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 3.dp))
                        } else {
                            T(text = "截止时间请前往学习通 App 查看", color = xxtTextHelper, fontSize = 11, modifier = Modifier.padding(top = 3.dp))
                        }
                    }
                    // The gap before the button is added in every category, including completed.
                    Spacer(modifier = Modifier.height(8.dp))
                    // Keyed on work and vm, so the listener is rebuilt only when either changes
                    // and not on every countdown recomposition.
                    val listener = remember(work, vm) {
                        ShowWorkDetail(work, vm)
                    }
                    // Without a taskrefId, the details button is shown disabled.
                    XxtMiniButton(backdrop, "查看详情", listener, enabled = work.taskrefId.isNotEmpty())
                }
            }
        }
