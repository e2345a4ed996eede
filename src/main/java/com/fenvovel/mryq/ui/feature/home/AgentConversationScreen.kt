/*
 * Lists the AI chat sessions held by the shared HomeAiChatViewModel and pages through them as the
 * user scrolls. The first effect reloads from the start, the last visible row asks for more, and a
 * footer spinner shows while a further page is fetched. SessionItemContent builds the row content
 * and receives the callbacks and context.
 */
package com.fenvovel.mryq.ui.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fenvovel.mryq.ui.components.CommonNavBar
import com.fenvovel.mryq.ui.components.WenbanEmptyState

/**
 * AI 会话记录：按服务端顺序列出当前用户的会话。点一条会切到该会话并返回首页；左滑删除。
 * 与首页共用 Activity 级的 HomeAiChatViewModel。
 */
@Composable
fun AgentConversationScreen(
    onBack: () -> Unit,
    onSelectSession: (String) -> Unit,
    viewModel: HomeAiChatViewModel,
) {
    val context = LocalContext.current
    // Each visit lists the sessions afresh.
    LaunchedEffect(Unit) { viewModel.loadSessions(refresh = true) }
    val sessions = viewModel.sessions

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        CommonNavBar(title = "会话记录", onBack = onBack)
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The centred spinner appears only during a load with nothing listed; a refresh
                // over existing sessions keeps the list visible.
                viewModel.isLoadingDialogueSessions && sessions.isEmpty() ->
                    CircularProgressIndicator(color = Color(0xFFFD6D03), modifier = Modifier.align(Alignment.Center))
                sessions.isEmpty() -> WenbanEmptyState(modifier = Modifier.fillMaxSize(), message = "暂无会话记录")
                else -> {
                    // The row lambda is rebuilt only when the list or one of the passed values
                    // changes, so the same lambda is reused across recompositions.
                    val itemContent = remember(sessions, viewModel, onSelectSession, onBack, context) {
                        SessionItemContent(sessions, viewModel, onSelectSession, onBack, context)
                    }
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // sessionId is the item key, so ids must be unique within the list;
                        // LazyColumn rejects duplicate keys.
                        items(count = sessions.size, key = { sessions[it].sessionId }) { index ->
                            itemContent(this, index)
                            // Reaching the last row asks for the next page; loadSessions refuses
                            // it after a short page.
                            if (index == sessions.lastIndex) {
                                // Keyed on sessions.size, this fires once per list length. After a
                                // page adds rows, the new last row asks again, while an unchanged
                                // size does not repeat the request.
                                LaunchedEffect(sessions.size) { viewModel.loadSessions(refresh = false) }
                            }
                        }
                        if (viewModel.isLoadingMoreSessions) {
                            item {
                                Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
