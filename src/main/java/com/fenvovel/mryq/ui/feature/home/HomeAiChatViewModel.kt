/*
 * Holds the Compose state for the home AI chat screen: a feed built from server chat history plus
 * realtime cards, the paged dialogue-session list, grouped chat history, and message sending.
 * loadFeedHistory picks a session id, first from memory, then from AuthStorage or the first server
 * session via resolveSessionId. It fetches that session's history into historyMessages, and
 * rebuildFeedRows merges those messages with realtimeCards into feedRows and chatMessages.
 * activeSessionId is mirrored to AuthStorage, and boundUserId ties the cached data to one user, so
 * a user change or an Unauthorized event runs resetForLogout. Realtime cards are dropped until
 * bindRealtimeCardContext has stored a context.
 */
package com.fenvovel.mryq.ui.feature.home

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenvovel.mryq.api.ai.AiChatApiService
import com.fenvovel.mryq.api.ai.AiChatHistoryMessage
import com.fenvovel.mryq.auth.AuthEvent
import com.fenvovel.mryq.auth.AuthEventBus
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.errorMessage
import com.fenvovel.mryq.network.isTimeoutError
import com.fenvovel.mryq.network.safeApiCall
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class HomeAiChatViewModel : ViewModel() {
    private val tag = "HomeAiChatViewModel"
    internal val aiChatApi = NetworkManager.createOrigin(AiChatApiService::class.java)
    /**
     * Source of the text turns in the feed. It holds server history, plus local optimistic turns
     * from sendMessage until a sync replaces the list.
     */
    private var historyMessages: List<AiChatHistoryMessage> = emptyList()
    /**
     * Cards received from the socket while this view model lives, unique by cardId. Every rebuild
     * merges them with historyMessages.
     */
    private var realtimeCards: List<HomeFeedCardItem> = emptyList()

    var sessions by mutableStateOf<List<HomeSessionItem>>(emptyList()); private set
    var feedRows by mutableStateOf<List<HomeFeedRow>>(emptyList()); private set
    var chatMessages by mutableStateOf<List<HomeChatMessageItem>>(emptyList()); private set
    /**
     * Replaced only by a non-empty cleaned suggestion list from a send reply, and set back to the
     * defaults on reset.
     */
    var suggestionChips by mutableStateOf(HomeDefaultSuggestions); private set
    var isLoadingFeed by mutableStateOf(false); private set
    var isRefreshingFeed by mutableStateOf(false); private set
    var isLoadingDialogueSessions by mutableStateOf(false); private set
    var isRefreshingDialogueSessions by mutableStateOf(false); private set
    var isLoadingMoreSessions by mutableStateOf(false); private set
    var sessionsHasMore by mutableStateOf(false); private set
    var historyGroups by mutableStateOf<List<HomeChatHistoryGroup>>(emptyList()); private set
    var isLoadingHistory by mutableStateOf(false); private set
    var isSending by mutableStateOf(false); private set
    /**
     * Starts from the stored id, so a new view model resumes the last home chat session.
     */
    internal var activeSessionId: String? = AuthStorage.getHomeChatSessionId()
    /**
     * The user whose data is currently held. Load paths compare it with AuthStorage.getUserId() to
     * detect an account switch.
     */
    private var boundUserId: String? = AuthStorage.getUserId()
    /**
     * Paging offset for getSessions. It is kept equal to sessions.size after each successful page
     * and after each close.
     */
    internal var sessionOffset = 0
    internal val dialogueListPageSize = 50
    internal val historyLimit = 50
    /**
     * These request guards are separate from the UI flags, which only tell a first load from a
     * refresh. The guards stop a second launch while a request is running.
     */
    private var isLoadingFeedRequest = false
    private var isLoadingSessionsRequest = false
    /**
     * Only the application context is stored, so the view model does not keep a screen's context
     * alive.
     */
    private var realtimeCardStoreContext: Context? = null
    private var realtimeSocketJob: Job? = null
    private var feedLoadJob: Job? = null
    private var sessionsLoadJob: Job? = null

    /**
     * True only when a welcome row exists and neither a first load nor a refresh is showing a
     * spinner.
     */
    val showsWelcomeCard: Boolean
        get() = feedRows.any { it is HomeFeedRow.WelcomeCard } && !isLoadingFeed && !isRefreshingFeed

    /**
     * Only the first call stores the context and runs the store's user-change check. Every call
     * then tries to start the socket collector.
     */
    fun bindRealtimeCardContext(context: Context) {
        if (realtimeCardStoreContext == null) {
            realtimeCardStoreContext = context.applicationContext
            HomeRealtimeCardStore.clearIfCurrentUserChanged(context.applicationContext)
        }
        startRealtimeCardSocketIfNeeded()
    }

    init {
        // Collects auth events for the view model's lifetime. UserInfoUpdated forces a feed
        // refresh, and Unauthorized wipes all state.
        viewModelScope.launch {
            AuthEventBus.events.collect { event ->
                when (event) {
                    is AuthEvent.UserInfoUpdated -> {
                        loadFeedHistory(refresh = true)
                    }
                    is AuthEvent.Unauthorized -> resetForLogout()
                }
            }
        }
    }

    /**
     * With no token nothing connects. connectIfNeeded runs on every call, but the collector job is
     * created once; resetForLogout nulls the job so a later call creates it again.
     */
    private fun startRealtimeCardSocketIfNeeded() {
        if (AuthStorage.getToken().isNullOrBlank()) return
        HomeRealtimeCardSocket.connectIfNeeded()
        if (realtimeSocketJob != null) return
        realtimeSocketJob = viewModelScope.launch {
            // appendRealtimeCard does not suspend, so collectLatest handles each card completely
            // before taking the next one.
            HomeRealtimeCardSocket.cards.collectLatest { item ->
                appendRealtimeCard(item)
            }
        }
    }

    /**
     * A card is dropped if there is no context yet, if the store has already seen its cardId, or
     * if it is already in the in-memory list.
     */
    internal fun appendRealtimeCard(item: HomeFeedCardItem) {
        val context = realtimeCardStoreContext ?: return
        if (HomeRealtimeCardStore.hasSeen(context, item.cardId)) return
        val exists = realtimeCards.any { it.cardId == item.cardId }
        if (exists) return

        // The card is marked seen before it is added, so a repeated cardId from the socket is
        // rejected at the store check next time.
        HomeRealtimeCardStore.markSeen(context, item.cardId)
        realtimeCards = realtimeCards + item
        rebuildFeedRows()
    }

    private fun rebuildFeedRows() {
        feedRows = HomeFeedRowBuilder.rebuildFeedRows(
            historyMessages = historyMessages,
            realtimeCards = realtimeCards
        )
        // chatMessages is derived from the freshly built feedRows, so the two lists always agree.
        chatMessages = feedRows.mapNotNull { (it as? HomeFeedRow.TextMessage)?.message }
    }

    /**
     * Also used when a different user is detected; the caller then sets boundUserId. The request
     * guards are cleared here because a cancelled load never reaches its own reset lines.
     */
    fun resetForLogout() {
        activeSessionId = null
        boundUserId = null
        sessionOffset = 0
        sessions = emptyList()
        historyMessages = emptyList()
        realtimeCards = emptyList()
        feedRows = emptyList()
        chatMessages = emptyList()
        historyGroups = emptyList()
        suggestionChips = HomeDefaultSuggestions
        sessionsHasMore = false
        isLoadingFeed = false
        isRefreshingFeed = false
        isLoadingDialogueSessions = false
        isRefreshingDialogueSessions = false
        isLoadingMoreSessions = false
        isLoadingHistory = false
        isSending = false
        isLoadingFeedRequest = false
        isLoadingSessionsRequest = false
        sessionsLoadJob?.cancel()
        feedLoadJob?.cancel()
        feedLoadJob = null
        realtimeSocketJob?.cancel()
        realtimeSocketJob = null
        // After this disconnect, the next startRealtimeCardSocketIfNeeded call connects again and
        // starts a new collector.
        HomeRealtimeCardSocket.disconnect()
        realtimeCardStoreContext?.let { HomeRealtimeCardStore.clear(it) }
    }

    private fun rememberActiveSessionId(sessionId: String?) {
        // A null or blank id is ignored, so a response without session_id keeps the current
        // session instead of erasing it.
        val value = sessionId?.trim()?.ifBlank { null } ?: return
        activeSessionId = value
        AuthStorage.saveHomeChatSessionId(value)
    }

    private fun clearActiveSessionId() {
        activeSessionId = null
        // The stored id is cleared too, otherwise resolveSessionId would return the closed session
        // from storage.
        AuthStorage.saveHomeChatSessionId(null)
    }

    /**
     * Loads when the logged-in user has changed since the last bind, or when nothing is shown and
     * no load is running. Otherwise the current feed stays.
     */
    fun loadFeedHistoryIfNeeded() {
        if (AuthStorage.getToken().isNullOrBlank()) return
        val authUserId = AuthStorage.getUserId()
        if (authUserId != boundUserId) {
            resetForLogout()
            boundUserId = authUserId
            loadFeedHistory(refresh = true)
            return
        }
        if (chatMessages.isEmpty() && feedRows.isEmpty() && !isLoadingFeedRequest) {
            loadFeedHistory(refresh = true)
        }
    }

    /**
     * refresh only controls the spinner flags. The history is replaced either way.
     */
    fun loadFeedHistory(refresh: Boolean = true) {
        if (AuthStorage.getToken().isNullOrBlank()) return
        // A call made while a load is running is dropped, not queued.
        if (isLoadingFeedRequest) return

        val authUserId = AuthStorage.getUserId()
        if (authUserId != boundUserId) {
            resetForLogout()
            boundUserId = authUserId
        }

        // The job is kept so resetForLogout can cancel it mid-request.
        feedLoadJob = viewModelScope.launch {
            isLoadingFeedRequest = true
            if (refresh) {
                // With an empty feed the full loading state shows; with rows present only the
                // refresh indicator shows.
                if (feedRows.isEmpty()) {
                    isLoadingFeed = true
                } else {
                    isRefreshingFeed = true
                }
            }

            val sessionId = activeSessionId?.trim()?.ifBlank { null } ?: resolveSessionId()
            // Checked after the suspending resolution, so a reset during it does not write stale
            // session or history data.
            ensureActive()
            rememberActiveSessionId(sessionId)
            if (sessionId.isNullOrBlank()) {
                historyMessages = emptyList()
            } else {
                // An onboarding failure is only logged, and the history is still fetched.
                when (val onboarding = safeApiCall { aiChatApi.ensureHomeOnboarding() }) {
                    is NetworkResult.Error -> Log.w(tag, "ensureHomeOnboarding failed: ${onboarding.exception.message}")
                    is NetworkResult.Success -> Unit
                }
                when (val result = safeApiCall { aiChatApi.getHistory(sessionId, historyLimit) }) {
                    is NetworkResult.Success -> {
                        ensureActive()
                        // The server's session_id, if non-blank, replaces the requested one as the
                        // active id.
                        rememberActiveSessionId(result.data?.session_id)
                        historyMessages = result.data?.messages ?: emptyList()
                    }
                    is NetworkResult.Error -> historyMessages = emptyList()
                }
            }

            ensureActive()
            rebuildFeedRows()
            startRealtimeCardSocketIfNeeded()
            // The flags are cleared only when the load completes; on cancellation resetForLogout
            // has already cleared them.
            isLoadingFeed = false
            isRefreshingFeed = false
            isLoadingFeedRequest = false
        }
    }

    fun loadSessions(refresh: Boolean) {
        if (AuthStorage.getToken().isNullOrBlank()) return
        if (isLoadingSessionsRequest) return
        // Loading more needs sessionsHasMore and no append already running; a refresh skips this
        // check.
        if (!refresh && (isLoadingMoreSessions || !sessionsHasMore)) return

        sessionsLoadJob = viewModelScope.launch {
            isLoadingSessionsRequest = true
            if (refresh) {
                // A refresh always restarts from offset 0 and replaces the list.
                sessionOffset = 0
                if (sessions.isEmpty()) {
                    isLoadingDialogueSessions = true
                } else {
                    isRefreshingDialogueSessions = true
                }
            } else {
                isLoadingMoreSessions = true
            }

            when (val result = safeApiCall { aiChatApi.getSessions(dialogueListPageSize, sessionOffset) }) {
                is NetworkResult.Success -> {
                    val newItems = HomeChatDataHelper.extractSessions(result.data)
                        .mapNotNull { with(HomeChatDataHelper) { it.toHomeSessionItem() } }
                    sessions = if (refresh) newItems else sessions + newItems
                    // For example, a full page of 50 at offset 0 gives offset 50 and hasMore true;
                    // a next page of 12 makes 62 sessions and sets hasMore false.
                    sessionOffset = sessions.size
                    // A full page means the server may have more sessions.
                    sessionsHasMore = newItems.size >= dialogueListPageSize
                }
                is NetworkResult.Error -> {
                    // A failed load-more keeps the current list and hasMore, so paging can be
                    // tried again.
                    if (refresh) {
                        sessions = emptyList()
                        sessionsHasMore = false
                    }
                }
            }

            isLoadingMoreSessions = false
            isLoadingDialogueSessions = false
            isRefreshingDialogueSessions = false
            isLoadingSessionsRequest = false
        }
    }

    fun selectSession(sessionId: String) {
        val id = sessionId.trim().ifBlank { null } ?: return
        // Selecting the session already shown, while rows exist, does nothing.
        if (activeSessionId == id && feedRows.isNotEmpty()) return
        rememberActiveSessionId(id)
        loadFeedHistory(refresh = true)
    }

    fun closeSession(sessionId: String, onResult: (Boolean, String?) -> Unit) {
        val id = sessionId.trim()
        // A blank id fails at once through onResult, with no request sent.
        if (id.isBlank()) {
            onResult(false, "会话信息缺失")
            return
        }

        viewModelScope.launch {
            when (val result = safeApiCall { HomeAiChatViewModelCloseSessionResult(this@HomeAiChatViewModel, id)() }) {
                is NetworkResult.Success -> {
                    sessions = sessions.filterNot { it.sessionId == id }
                    // Keeps the offset equal to the shortened list, so the next page does not skip
                    // a session.
                    sessionOffset = sessions.size
                    // Closing the active session clears its feed at once. The reload then falls
                    // back to resolveSessionId, because both memory and storage were cleared.
                    if (activeSessionId == id) {
                        clearActiveSessionId()
                        historyMessages = emptyList()
                        realtimeCards = emptyList()
                        rebuildFeedRows()
                        loadFeedHistory(refresh = true)
                    }
                    // The grouped history is reloaded after every successful close, whether or not
                    // the closed session was active.
                    refreshChatHistory()
                    onResult(true, null)
                }
                is NetworkResult.Error -> onResult(false, result.exception.message ?: "删除失败")
            }
        }
    }

    fun reloadChatHistory(sessionId: String? = null) {
        if (AuthStorage.getToken().isNullOrBlank()) return
        viewModelScope.launch {
            isLoadingHistory = true
            historyGroups = emptyList()

            // The target session is the argument if given, otherwise the active id, otherwise the
            // one from resolveSessionId.
            val targetSessionId = sessionId?.trim()?.ifBlank { null }
                ?: activeSessionId?.trim()?.ifBlank { null }
                ?: resolveSessionId()
            // With no session found, the groups stay empty and the spinner stops.
            if (targetSessionId.isNullOrBlank()) {
                isLoadingHistory = false
                return@launch
            }
            when (val result = safeApiCall { aiChatApi.getHistory(targetSessionId, historyLimit) }) {
                is NetworkResult.Success -> {
                    // Groups are built only from the messages of this one fetch, at most
                    // historyLimit of them.
                    historyGroups = HomeChatDataHelper.buildHistoryGroupsFromUserMessages(
                        targetSessionId,
                        result.data?.messages ?: emptyList()
                    )
                }
                is NetworkResult.Error -> historyGroups = emptyList()
            }
            isLoadingHistory = false
        }
    }

    fun refreshChatHistory() {
        // With no argument, the reload targets the active session or a resolved one.
        historyGroups = emptyList()
        reloadChatHistory()
    }

    fun sendMessage(message: String, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        val trimmed = message.trim()
        // Empty text, or a send already in flight, is ignored silently. A missing token is
        // reported through onError.
        if (trimmed.isEmpty() || isSending) return
        if (AuthStorage.getToken().isNullOrBlank()) {
            onError("请先登录")
            return
        }

        viewModelScope.launch {
            // Show the user's turn and a pending assistant reply right away.
            val turnId = "turn-${System.nanoTime()}"
            val timestamp = currentIsoTimestamp()
            // Both ids share turnId, so the thinking placeholder can be found again after the
            // request returns.
            historyMessages = historyMessages + listOf(
                AiChatHistoryMessage(
                    id = "$turnId-user",
                    content = trimmed,
                    role = "user",
                    timestamp = timestamp,
                    created_at = timestamp
                ),
                AiChatHistoryMessage(
                    id = "$turnId-assistant",
                    content = "",
                    role = "assistant",
                    timestamp = timestamp,
                    created_at = timestamp,
                    type = "thinking"
                )
            )
            rebuildFeedRows()
            isSending = true
            when (val result = safeApiCall { HomeAiChatViewModelSendMessageResult(this@HomeAiChatViewModel, trimmed)() }) {
                is NetworkResult.Success -> {
                    val previewSessionId = result.data?.session_id
                    rememberActiveSessionId(previewSessionId)
                    // For example, suggestions [" a ", ""] become ["a"]; a list that ends up empty
                    // keeps the current chips.
                    result.data?.suggestions?.map { it.trim() }?.filter { it.isNotBlank() }
                        ?.takeIf { it.isNotEmpty() }?.let { suggestionChips = it }

                    val finalReply = result.data?.reply?.trim() ?: ""
                    val replyTimestamp = result.data?.timestamp ?: timestamp
                    // A blank reply leaves the thinking placeholder in place until the quiet sync
                    // replaces the history.
                    if (finalReply.isNotBlank()) {
                        historyMessages = historyMessages.map { item ->
                            if (item.id == "$turnId-assistant") {
                                item.copy(
                                    content = finalReply,
                                    timestamp = replyTimestamp,
                                    created_at = replyTimestamp,
                                    type = null
                                )
                            } else {
                                item
                            }
                        }
                        rebuildFeedRows()
                    }

                    isSending = false
                    // onSuccess runs before the background sync and the history refresh, which
                    // continue in the same coroutine.
                    onSuccess()
                    syncFeedHistoryQuietly()
                    refreshChatHistory()
                }
                is NetworkResult.Error -> {
                    val errorMessage = result.errorMessage()
                    val isTimeout = isTimeoutError(result.exception.message)
                    // A timeout keeps the user's turn, turns the placeholder into an error row and
                    // skips onError. Any other error removes both local turns and reports a
                    // message.
                    if (isTimeout) {
                        historyMessages = historyMessages.map { item ->
                            if (item.id == "$turnId-assistant") {
                                item.copy(
                                    content = "",
                                    timestamp = timestamp,
                                    created_at = timestamp,
                                    type = "error"
                                )
                            } else {
                                item
                            }
                        }
                        rebuildFeedRows()
                        isSending = false
                    } else {
                        historyMessages = historyMessages.filterNot { it.id == "$turnId-user" || it.id == "$turnId-assistant" }
                        rebuildFeedRows()
                        isSending = false
                        onError(errorMessage.ifBlank { "发送失败" })
                    }
                }
            }
        }
    }

    private suspend fun syncFeedHistoryQuietly() {
        // Waits 400 ms before fetching the server copy of the conversation.
        delay(400)
        val targetSessionId = activeSessionId?.trim()?.ifBlank { null }
            ?: resolveSessionId() ?: return
        rememberActiveSessionId(targetSessionId)
        when (val result = safeApiCall { aiChatApi.getHistory(targetSessionId, historyLimit) }) {
            is NetworkResult.Success -> {
                // For example, 6 local messages and 4 from the server keep the local list; with 60
                // local and a limit of 50, 50 server messages are enough to replace it.
                val messages = result.data?.messages ?: emptyList()
                // Keep the local turns unless the server already has at least as many messages,
                // counting at most the history limit the server can return.
                if (messages.size >= minOf(historyMessages.size, historyLimit)) {
                    rememberActiveSessionId(result.data?.session_id)
                    historyMessages = messages
                    rebuildFeedRows()
                }
            }
            is NetworkResult.Error -> Unit
        }
    }

    private fun currentIsoTimestamp(): String {
        // Local time in the device's default locale, with no zone or offset. It is used only for
        // the optimistic local turns.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date())
    }

    /**
     * Checks storage only, not activeSessionId. Otherwise it asks for one session and remembers
     * its id, and it returns null when there is none or the request fails.
     */
    private suspend fun resolveSessionId(): String? {
        AuthStorage.getHomeChatSessionId()?.let { return it }
        return when (val result = safeApiCall { aiChatApi.getSessions(limit = 1, offset = 0) }) {
            is NetworkResult.Success -> {
                HomeChatDataHelper.extractSessions(result.data)
                    .firstOrNull()
                    ?.let { with(HomeChatDataHelper) { it.resolvedSessionId() } }
                    ?.also { rememberActiveSessionId(it) }
            }
            is NetworkResult.Error -> null
        }
    }

}
