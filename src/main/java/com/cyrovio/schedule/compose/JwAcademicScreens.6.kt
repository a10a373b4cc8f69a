package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.core.data.DailyCache
import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.network.ApiException

/**
 * Textbook orders screen: lists textbook orders for the selected term.
 */
@Composable
fun TextbookOrdersScreen(vm: AppViewModel) {
    val jwApi = vm.repo.jwApi
    val scope = rememberCoroutineScope()
    val cache = remember { DailyCache(vm.core.prefs) }

    JwGate(jwApi) { relogin ->
        GlassScreen { backdrop ->
            val semesterStore = vm.repo.semesterStore
            // The store's term is read only on first composition.
            val selectedTerm = remember { mutableStateOf(semesterStore.selectedTerm()) }
            val terms = remember {
                mutableStateOf(
                    semesterStore.listRecentTerms(6).map { it to semesterStore.formatTermLabel(it) },
                )
            }
            val loading = remember { mutableStateOf(false) }
            val errorMessage = remember { mutableStateOf("") }

            val orders = remember { mutableStateOf<List<JwApi.TextbookOrderItem>>(emptyList()) }
            val lastRefresh = remember { mutableStateOf(0L) }
            val menuExpanded = remember { mutableStateOf(false) }
            val query = remember { mutableStateOf("") }

            // Keyed on Unit, so this runs once when the screen enters composition, not again when
            // the selected term or query changes.
            LaunchedEffect(Unit) {
                textbookOrdersEffect(vm, cache, jwApi, terms, selectedTerm, orders, lastRefresh, loading, errorMessage, relogin, scope, menuExpanded, query)
            }

            LazyColumn(modifier = Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                textbookOrdersList(backdrop, scope, jwApi, cache, relogin, terms, selectedTerm, lastRefresh, menuExpanded, query, loading, orders, errorMessage, this)
            }
        }
    }
}

/**
 * Reports a failed query: asks for a new login when the message mentions logging in,
 * otherwise shows the message.
 */
fun textbookOrdersFail(relogin: () -> Unit, errorMessage: MutableState<String>, e: Exception) {
    // An ApiException's own message is shown unchanged. Any other exception, or an ApiException
    // with a null message, gets the query-error prefix, and a null message is appended as the text
    // "null".
    val message = (e as? ApiException)?.message ?: ("查询异常：" + e.message)
    // A login-related failure only triggers relogin and returns early, so errorMessage keeps
    // whatever it held before.
    if (message.contains("登录")) {
        relogin()
        return
    }
    errorMessage.value = message
}
