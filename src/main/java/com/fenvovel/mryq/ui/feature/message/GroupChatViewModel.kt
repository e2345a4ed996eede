/*
 * Drives one group chat screen. bind resolves the conversation, loads header info, member profiles
 * and recent messages over HTTP, then opens the shared WebSocket and keeps collecting its events.
 * Outgoing messages appear at once as Sending items under a client id. They are then swapped for
 * the server's copy or marked Failed, and a Failed item can be retried from its kept payload.
 * Every list change passes through publishMessages, which re-injects time dividers from
 * messageTimestamps, while messageIdSet stops echoes from duplicating messages. A heartbeat and a
 * backoff reconnect loop keep the socket alive until dismissal or onCleared.
 */
package com.fenvovel.mryq.ui.feature.message

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.WebSocketManager
import com.fenvovel.mryq.network.WebSocketEvent
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.components.DefaultImagePlaceholders
import com.fenvovel.mryq.ui.feature.activity.formatActivityDetailTimeRange
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GroupChatViewModel : ViewModel() {
    private val tag = "GroupChatVM"
    internal val imApi = NetworkManager.create(ImApiService::class.java)

    /**
     * Single source of UI state; every change below writes a copy of the current value.
     */
    internal val _uiState = MutableStateFlow(GroupChatUiState())
    val uiState: StateFlow<GroupChatUiState> = _uiState.asStateFlow()

    /**
     * Non-null while the WebSocket event collector runs; startCollectWsEventsIfNeeded uses it to
     * keep to one collector, and handleGroupDismissed resets it to null so a later bind can start
     * another.
     */
    private var wsCollectJob: Job? = null
    /**
     * Ping loop, replaced on every Connected event.
     */
    private var heartbeatJob: Job? = null
    /**
     * Backoff loop started by scheduleReconnect and cancelled when a Connected event arrives.
     */
    internal var reconnectJob: Job? = null
    /**
     * Initial load for the bound group; cancelled and replaced when bind loads again.
     */
    private var loadJob: Job? = null
    /**
     * Group of the last bind call that got past its early return.
     */
    private var boundGroupId: String? = null
    /**
     * Appended to client ids so two sends in the same millisecond still differ, e.g. c_<millis>_0
     * then c_<millis>_1.
     */
    private var clientSeq: Long = 0

    /**
     * Ids of the messages currently listed, both client placeholders and server ids; checked
     * before appending socket messages and after a send succeeds, so one message is not listed
     * twice.
     */
    private val messageIdSet = mutableSetOf<String>()
    /**
     * Outgoing payloads keyed by client id; an entry lives until the server confirms the send, so
     * a Failed item can be retried with the same content. The voice map keeps url and duration
     * together.
     */
    private val pendingTextMap = mutableMapOf<String, String>()
    private val pendingVoiceMap = mutableMapOf<String, Pair<String, Int>>()
    private val pendingImageMap = mutableMapOf<String, String>()
    private val pendingVideoMap = mutableMapOf<String, String>()
    /**
     * Epoch millis per message id, handed to ChatTimeHelper.injectTimeDividers each time the list
     * is published.
     */
    private val messageTimestamps = mutableMapOf<String, Long>()
    /**
     * Nickname and avatar per member, keyed by normalizeUserId so ids like ID:42 and 42 share one
     * entry; filled by loadGroupMemberProfiles and member-joined events, read when rendering
     * others' messages.
     */
    private val memberProfileByUserId = mutableMapOf<String, GroupMemberProfile>()

    /**
     * Binds the screen to a group. The title shown while loading is the trimmed initialTitle, else
     * the current title, else the default group label. A different group clears cached member
     * profiles and restarts the load.
     */
    fun bind(groupId: String, initialTitle: String? = null) {
        val finalInitialTitle = initialTitle?.trim()?.takeIf { it.isNotEmpty() }
            ?: _uiState.value.title.trim().takeIf { it.isNotEmpty() }
            ?: "群聊"
        // Returns early only once the same group's conversation id is set; calling again for the
        // same group before that still restarts the load.
        if (boundGroupId == groupId && _uiState.value.conversationId == groupId) return
        boundGroupId = groupId
        memberProfileByUserId.clear()
        _uiState.value = _uiState.value.copy(
            groupId = groupId,
            title = finalInitialTitle,
            loading = true,
            error = null
        )
        // Cancel the previous load so its remaining steps stop before the new group's load starts.
        loadJob?.cancel()
        // Order matters: the conversation id and history are loaded before the socket is opened,
        // and loading clears only after both steps.
        loadJob = viewModelScope.launch {
            resolveConversationIdAndLoad(groupId)
            connectWs()
            _uiState.value = _uiState.value.copy(loading = false)
        }
        // Runs outside loadJob so collection starts at once and is not cancelled by a later bind.
        startCollectWsEventsIfNeeded()
    }

    /**
     * Optimistic send: blank text is ignored and, without a conversation id, only an error is set.
     * Otherwise the trimmed text is kept under a fresh client id, shown as a right-side Sending
     * item and posted by sendTextInternal, which later swaps or fails that item.
     */
    fun sendText(text: String) {
        val content = text.trim()
        if (content.isEmpty()) return
        val conversationId = _uiState.value.conversationId
        if (conversationId == null) {
            _uiState.value = _uiState.value.copy(error = "会话未就绪")
            return
        }
        // Client ids have the form c_<millis>_<seq>; the server id replaces them once the send
        // succeeds.
        val clientId = "c_${System.currentTimeMillis()}_${clientSeq++}"
        pendingTextMap[clientId] = content
        val sendingItem = ChatItem.RightText(
            messageId = clientId,
            rightAvatarRes = defaultAvatarRes(),
            rightAvatarUrl = selfAvatarUrl(),
            text = content,
            status = MessageSendStatus.Sending
        )
        // The placeholder id joins messageIdSet here; sendTextInternal removes it again on
        // success.
        messageIdSet.add(clientId)
        appendMessage(sendingItem)
        viewModelScope.launch { sendTextInternal(conversationId, clientId, content) }
    }

    /**
     * Resends a Failed text under its original client id. It does nothing if there is no
     * conversation id or the id is no longer pending, which is the case once the send has
     * succeeded.
     */
    fun retrySendText(clientId: String) {
        val conversationId = _uiState.value.conversationId ?: return
        val content = pendingTextMap[clientId] ?: return
        updateRightTextStatus(clientId, MessageSendStatus.Sending)
        viewModelScope.launch { sendTextInternal(conversationId, clientId, content) }
    }

    /**
     * Same optimistic flow as sendText for a voice clip that already has a url: the url is trimmed
     * and must be non-empty, and duration is clamped to at least 1, so 0 or -3 becomes 1.
     */
    fun sendVoice(voiceUrl: String, duration: Int) {
        val conversationId = _uiState.value.conversationId
        if (conversationId == null) {
            _uiState.value = _uiState.value.copy(error = "会话未就绪")
            return
        }
        val realUrl = voiceUrl.trim()
        if (realUrl.isEmpty()) {
            _uiState.value = _uiState.value.copy(error = "语音地址为空")
            return
        }
        val safeDuration = duration.coerceAtLeast(1)
        val clientId = "c_${System.currentTimeMillis()}_${clientSeq++}"
        pendingVoiceMap[clientId] = realUrl to safeDuration
        val sendingItem = ChatItem.RightVoice(
            messageId = clientId,
            rightAvatarRes = defaultAvatarRes(),
            rightAvatarUrl = selfAvatarUrl(),
            voiceUrl = realUrl,
            duration = safeDuration,
            status = MessageSendStatus.Sending
        )
        messageIdSet.add(clientId)
        appendMessage(sendingItem)
        viewModelScope.launch {
            sendVoiceInternal(conversationId, clientId, realUrl, safeDuration)
        }
    }

    /**
     * Reuses the url and clamped duration saved under the client id.
     */
    fun retrySendVoice(clientId: String) {
        val conversationId = _uiState.value.conversationId ?: return
        val payload = pendingVoiceMap[clientId] ?: return
        updateRightVoiceStatus(clientId, MessageSendStatus.Sending)
        viewModelScope.launch {
            sendVoiceInternal(conversationId, clientId, payload.first, payload.second)
        }
    }

    /**
     * Optimistic image send for a url that already exists; an empty trimmed url only sets an error
     * and adds no item.
     */
    fun sendImage(imageUrl: String) {
        val conversationId = _uiState.value.conversationId
        if (conversationId == null) {
            _uiState.value = _uiState.value.copy(error = "会话未就绪")
            return
        }
        val realUrl = imageUrl.trim()
        if (realUrl.isEmpty()) {
            _uiState.value = _uiState.value.copy(error = "图片地址为空")
            return
        }
        val clientId = "c_${System.currentTimeMillis()}_${clientSeq++}"
        pendingImageMap[clientId] = realUrl
        val sendingItem = ChatItem.RightImage(
            messageId = clientId,
            rightAvatarRes = defaultAvatarRes(),
            rightAvatarUrl = selfAvatarUrl(),
            imageUrl = realUrl,
            status = MessageSendStatus.Sending
        )
        messageIdSet.add(clientId)
        appendMessage(sendingItem)
        viewModelScope.launch { sendImageInternal(conversationId, clientId, realUrl) }
    }

    /**
     * Resends the saved image url; an unknown client id is a silent no-op.
     */
    fun retrySendImage(clientId: String) {
        val conversationId = _uiState.value.conversationId ?: return
        val imageUrl = pendingImageMap[clientId] ?: return
        updateRightImageStatus(clientId, MessageSendStatus.Sending)
        viewModelScope.launch { sendImageInternal(conversationId, clientId, imageUrl) }
    }

    /**
     * Optimistic video send; the placeholder has no cover, which sendVideoInternal may fill from
     * the server reply.
     */
    fun sendVideo(videoUrl: String) {
        val conversationId = _uiState.value.conversationId
        if (conversationId == null) {
            _uiState.value = _uiState.value.copy(error = "会话未就绪")
            return
        }
        val realUrl = videoUrl.trim()
        if (realUrl.isEmpty()) {
            _uiState.value = _uiState.value.copy(error = "视频地址为空")
            return
        }
        val clientId = "c_${System.currentTimeMillis()}_${clientSeq++}"
        pendingVideoMap[clientId] = realUrl
        val sendingItem = ChatItem.RightVideo(
            messageId = clientId,
            rightAvatarRes = defaultAvatarRes(),
            rightAvatarUrl = selfAvatarUrl(),
            videoUrl = realUrl,
            coverUrl = null,
            status = MessageSendStatus.Sending
        )
        messageIdSet.add(clientId)
        appendMessage(sendingItem)
        viewModelScope.launch { sendVideoInternal(conversationId, clientId, realUrl) }
    }

    /**
     * Resends the saved video url under the same client id.
     */
    fun retrySendVideo(clientId: String) {
        val conversationId = _uiState.value.conversationId ?: return
        val videoUrl = pendingVideoMap[clientId] ?: return
        updateRightVideoStatus(clientId, MessageSendStatus.Sending)
        viewModelScope.launch { sendVideoInternal(conversationId, clientId, videoUrl) }
    }

    /**
     * Called once the UI has shown an error; the check skips the write when there is nothing to
     * clear.
     */
    fun consumeError() {
        if (_uiState.value.error != null) {
            _uiState.value = _uiState.value.copy(error = null)
        }
    }

    /**
     * Stops heartbeat, reconnect and event collection, then disconnects the shared
     * WebSocketManager.
     */
    override fun onCleared() {
        heartbeatJob?.cancel()
        reconnectJob?.cancel()
        wsCollectJob?.cancel()
        WebSocketManager.disconnect()
        super.onCleared()
    }

    /**
     * Posts the text and reconciles the placeholder. A success whose body is not an object or
     * lacks a non-blank string message_id or id counts as a failure. If the server id is already
     * in messageIdSet, the socket copy of this message was listed first, so the placeholder and
     * its bookkeeping are dropped. Otherwise the placeholder is replaced in place by a Sent item
     * carrying the server id. Errors mark the item Failed and keep its payload for retry.
     */
    private suspend fun sendTextInternal(
        conversationId: String,
        clientId: String,
        text: String
    ) {
        // Text goes nested under content, while the voice body puts its fields at the top level.
        val body = linkedMapOf<String, Any>(
            "message_type" to "text",
            "content" to mapOf("text" to text)
        )
        Log.d(tag, "sendText: conversationId=$conversationId clientId=$clientId len=${text.length}")
        when (val resp = safeApiCall { imApi.sendTextMessage(conversationId, body) }) {
            is NetworkResult.Success -> {
                val raw = resp.data?.asJsonObjectOrNull()
                val serverMessageId = raw?.stringValue("message_id", "id")
                if (raw == null || serverMessageId.isNullOrBlank()) {
                    Log.e(tag, "sendText failed: empty response data or message_id, raw=${resp.data}")
                    _uiState.value = _uiState.value.copy(error = "发送失败：服务端返回数据为空")
                    updateRightTextStatus(clientId, MessageSendStatus.Failed)
                    return
                }

                val contentJson = parseContentObject(raw.get("content"), "text")
                // Prefers the text as the server stored it, falling back to what was sent.
                val normalizedText = contentJson?.stringValue("text") ?: text
                val sentItem = ChatItem.RightText(
                    messageId = serverMessageId,
                    rightAvatarRes = defaultAvatarRes(),
                    rightAvatarUrl = selfAvatarUrl(),
                    text = normalizedText,
                    status = MessageSendStatus.Sent
                )

                if (messageIdSet.contains(serverMessageId)) {
                    messageIdSet.remove(clientId)
                    pendingTextMap.remove(clientId)
                    messageTimestamps.remove(clientId)
                    replaceMessages { items -> items.filterNot { it is ChatItem.RightText && it.messageId == clientId } }
                } else {
                    messageIdSet.remove(clientId)
                    pendingTextMap.remove(clientId)
                    messageIdSet.add(serverMessageId)
                    // Moves the placeholder's local send time to the server id, then lets the
                    // server's own time override it when it parses to a positive value.
                    transferMessageTimestamp(clientId, serverMessageId)
                    recordMessageTimestamp(serverMessageId, ChatTimeHelper.parseTimestampMillis(raw))
                    replaceMessages { items ->
                        items.map { item ->
                            if (item is ChatItem.RightText && item.messageId == clientId) sentItem else item
                        }
                    }
                }
            }
            is NetworkResult.Error -> {
                Log.e(tag, "sendText failed: conversationId=$conversationId clientId=$clientId", resp.exception)
                _uiState.value = _uiState.value.copy(error = "发送失败：${resp.exception.message ?: "网络错误"}")
                updateRightTextStatus(clientId, MessageSendStatus.Failed)
            }
        }
    }

    /**
     * Rewrites the status of the right-side text item with this id. Other items, including other
     * kinds with the same id, are left as they are, and an unknown id changes nothing.
     */
    private fun updateRightTextStatus(messageId: String, status: MessageSendStatus) {
        replaceMessages { items ->
            items.map { item ->
                if (item is ChatItem.RightText && item.messageId == messageId) item.copy(status = status) else item
            }
        }
    }

    /**
     * Same as updateRightTextStatus, for right-side voice items.
     */
    private fun updateRightVoiceStatus(messageId: String, status: MessageSendStatus) {
        replaceMessages { items ->
            items.map { item ->
                if (item is ChatItem.RightVoice && item.messageId == messageId) item.copy(status = status) else item
            }
        }
    }

    /**
     * Same as updateRightTextStatus, for right-side image items.
     */
    private fun updateRightImageStatus(messageId: String, status: MessageSendStatus) {
        replaceMessages { items ->
            items.map { item ->
                if (item is ChatItem.RightImage && item.messageId == messageId) item.copy(status = status) else item
            }
        }
    }

    /**
     * Same as updateRightTextStatus, for right-side video items.
     */
    private fun updateRightVideoStatus(messageId: String, status: MessageSendStatus) {
        replaceMessages { items ->
            items.map { item ->
                if (item is ChatItem.RightVideo && item.messageId == messageId) item.copy(status = status) else item
            }
        }
    }

    /**
     * Voice counterpart of sendTextInternal, posted through sendVoiceMessage. The reply's content
     * may give the url as voice, url, voice_url or voiceUrl, and it may also give a duration.
     * Missing values fall back to what was sent, and the shown duration is clamped to at least 1.
     */
    private suspend fun sendVoiceInternal(
        conversationId: String,
        clientId: String,
        voiceUrl: String,
        duration: Int
    ) {
        val body = linkedMapOf<String, Any>(
            "message_type" to "voice",
            "voice" to voiceUrl,
            "duration" to duration
        )
        Log.d(tag, "sendVoice: conversationId=$conversationId clientId=$clientId duration=$duration")
        when (val resp = safeApiCall { imApi.sendVoiceMessage(conversationId, body) }) {
            is NetworkResult.Success -> {
                val raw = resp.data?.asJsonObjectOrNull()
                val serverMessageId = raw?.stringValue("message_id", "id")
                if (raw == null || serverMessageId.isNullOrBlank()) {
                    Log.e(tag, "sendVoice failed: empty response data or message_id, raw=${resp.data}")
                    _uiState.value = _uiState.value.copy(error = "发送失败：服务端返回数据为空")
                    updateRightVoiceStatus(clientId, MessageSendStatus.Failed)
                    return
                }

                val contentJson = parseContentObject(raw.get("content"), "voice")
                val normalizedUrl = contentJson?.stringValue("voice", "url", "voice_url", "voiceUrl") ?: voiceUrl
                val normalizedDuration = contentJson?.intValue("duration") ?: duration
                val sentItem = ChatItem.RightVoice(
                    messageId = serverMessageId,
                    rightAvatarRes = defaultAvatarRes(),
                    rightAvatarUrl = selfAvatarUrl(),
                    voiceUrl = normalizedUrl,
                    duration = normalizedDuration.coerceAtLeast(1),
                    status = MessageSendStatus.Sent
                )

                if (messageIdSet.contains(serverMessageId)) {
                    messageIdSet.remove(clientId)
                    pendingVoiceMap.remove(clientId)
                    messageTimestamps.remove(clientId)
                    replaceMessages { items -> items.filterNot { it is ChatItem.RightVoice && it.messageId == clientId } }
                } else {
                    messageIdSet.remove(clientId)
                    pendingVoiceMap.remove(clientId)
                    messageIdSet.add(serverMessageId)
                    transferMessageTimestamp(clientId, serverMessageId)
                    recordMessageTimestamp(serverMessageId, ChatTimeHelper.parseTimestampMillis(raw))
                    replaceMessages { items ->
                        items.map { item ->
                            if (item is ChatItem.RightVoice && item.messageId == clientId) sentItem else item
                        }
                    }
                }
            }
            is NetworkResult.Error -> {
                Log.e(tag, "sendVoice failed: conversationId=$conversationId clientId=$clientId", resp.exception)
                _uiState.value = _uiState.value.copy(error = "发送失败：${resp.exception.message ?: "网络错误"}")
                updateRightVoiceStatus(clientId, MessageSendStatus.Failed)
            }
        }
    }

    /**
     * Image counterpart of sendTextInternal, posted through the same sendTextMessage call with
     * message_type image and the url under content.image. The reply's url is read from image,
     * image_url or url, falling back to the sent url.
     */
    private suspend fun sendImageInternal(
        conversationId: String,
        clientId: String,
        imageUrl: String
    ) {
        val body = linkedMapOf<String, Any>(
            "message_type" to "image",
            "content" to mapOf("image" to imageUrl)
        )
        Log.d(tag, "sendImage: conversationId=$conversationId clientId=$clientId")
        when (val resp = safeApiCall { imApi.sendTextMessage(conversationId, body) }) {
            is NetworkResult.Success -> {
                val raw = resp.data?.asJsonObjectOrNull()
                val serverMessageId = raw?.stringValue("message_id", "id")
                if (raw == null || serverMessageId.isNullOrBlank()) {
                    Log.e(tag, "sendImage failed: empty response data or message_id, raw=${resp.data}")
                    _uiState.value = _uiState.value.copy(error = "发送失败：服务端返回数据为空")
                    updateRightImageStatus(clientId, MessageSendStatus.Failed)
                    return
                }

                // Parsed with the text rule, so a plain-string content becomes an object holding
                // only text and the sent url is kept.
                val contentJson = parseContentObject(raw.get("content"), "text")
                val normalizedImage = contentJson?.stringValue("image", "image_url", "url") ?: imageUrl
                val sentItem = ChatItem.RightImage(
                    messageId = serverMessageId,
                    rightAvatarRes = defaultAvatarRes(),
                    rightAvatarUrl = selfAvatarUrl(),
                    imageUrl = normalizedImage,
                    status = MessageSendStatus.Sent
                )

                if (messageIdSet.contains(serverMessageId)) {
                    messageIdSet.remove(clientId)
                    pendingImageMap.remove(clientId)
                    messageTimestamps.remove(clientId)
                    replaceMessages { items -> items.filterNot { it is ChatItem.RightImage && it.messageId == clientId } }
                } else {
                    messageIdSet.remove(clientId)
                    pendingImageMap.remove(clientId)
                    messageIdSet.add(serverMessageId)
                    transferMessageTimestamp(clientId, serverMessageId)
                    recordMessageTimestamp(serverMessageId, ChatTimeHelper.parseTimestampMillis(raw))
                    replaceMessages { items ->
                        items.map { item ->
                            if (item is ChatItem.RightImage && item.messageId == clientId) sentItem else item
                        }
                    }
                }
            }
            is NetworkResult.Error -> {
                Log.e(tag, "sendImage failed: conversationId=$conversationId clientId=$clientId", resp.exception)
                _uiState.value = _uiState.value.copy(error = "发送失败：${resp.exception.message ?: "网络错误"}")
                updateRightImageStatus(clientId, MessageSendStatus.Failed)
            }
        }
    }

    /**
     * Video counterpart of sendTextInternal, also posted through sendTextMessage, with
     * content.video. The Sent item takes its url from video, video_url or url. Its cover comes
     * from resolveVideoCoverUrl and stays null if the reply has none.
     */
    private suspend fun sendVideoInternal(
        conversationId: String,
        clientId: String,
        videoUrl: String
    ) {
        val body = linkedMapOf<String, Any>(
            "message_type" to "video",
            "content" to mapOf("video" to videoUrl)
        )
        Log.d(tag, "sendVideo: conversationId=$conversationId clientId=$clientId")
        when (val resp = safeApiCall { imApi.sendTextMessage(conversationId, body) }) {
            is NetworkResult.Success -> {
                val raw = resp.data?.asJsonObjectOrNull()
                val serverMessageId = raw?.stringValue("message_id", "id")
                if (raw == null || serverMessageId.isNullOrBlank()) {
                    Log.e(tag, "sendVideo failed: empty response data or message_id, raw=${resp.data}")
                    _uiState.value = _uiState.value.copy(error = "发送失败：服务端返回数据为空")
                    updateRightVideoStatus(clientId, MessageSendStatus.Failed)
                    return
                }

                val contentJson = parseContentObject(raw.get("content"), "text")
                val normalizedVideo = contentJson?.stringValue("video", "video_url", "url") ?: videoUrl
                val normalizedCover = resolveVideoCoverUrl(contentJson)
                val sentItem = ChatItem.RightVideo(
                    messageId = serverMessageId,
                    rightAvatarRes = defaultAvatarRes(),
                    rightAvatarUrl = selfAvatarUrl(),
                    videoUrl = normalizedVideo,
                    coverUrl = normalizedCover,
                    status = MessageSendStatus.Sent
                )

                if (messageIdSet.contains(serverMessageId)) {
                    messageIdSet.remove(clientId)
                    pendingVideoMap.remove(clientId)
                    messageTimestamps.remove(clientId)
                    replaceMessages { items -> items.filterNot { it is ChatItem.RightVideo && it.messageId == clientId } }
                } else {
                    messageIdSet.remove(clientId)
                    pendingVideoMap.remove(clientId)
                    messageIdSet.add(serverMessageId)
                    transferMessageTimestamp(clientId, serverMessageId)
                    recordMessageTimestamp(serverMessageId, ChatTimeHelper.parseTimestampMillis(raw))
                    replaceMessages { items ->
                        items.map { item ->
                            if (item is ChatItem.RightVideo && item.messageId == clientId) sentItem else item
                        }
                    }
                }
            }
            is NetworkResult.Error -> {
                Log.e(tag, "sendVideo failed: conversationId=$conversationId clientId=$clientId", resp.exception)
                _uiState.value = _uiState.value.copy(error = "发送失败：${resp.exception.message ?: "网络错误"}")
                updateRightVideoStatus(clientId, MessageSendStatus.Failed)
            }
        }
    }

    /**
     * Loads everything bind needs, one step after another. The conversation list is read only to
     * borrow a title, and a failure there is ignored. Setting the conversation id also makes the
     * send methods usable. Member profiles load before messages so that mapped messages can use
     * cached names and avatars.
     */
    private suspend fun resolveConversationIdAndLoad(groupId: String) {
        val normalizedGroupId = groupId.trim()
        var matchedTitle: String? = null
        when (val convResp = safeApiCall { imApi.getConversations() }) {
            is NetworkResult.Success -> {
                // A pair comes back only when an entry's target or conversation id equals the
                // group id; only its title part is used here.
                val found = findConversationForGroup(convResp.data, groupId)
                if (found != null) {
                    matchedTitle = found.second
                }
            }
            is NetworkResult.Error -> Unit
        }
        // conversation_id 直接使用去除首尾空格后的 group_id
        _uiState.value = _uiState.value.copy(conversationId = normalizedGroupId)
        loadConversationDetail(normalizedGroupId, matchedTitle)
        // 消息拉取与头部信息解耦；即使会话详情/群组接口异常，也要按 conversation_id 直接读取消息。
        loadGroupMemberProfiles(groupId)
        loadMessages(normalizedGroupId)
        // 先加载会话详情和消息，再补齐群信息头部
        ensureGroupInfo(groupId, matchedTitle)
    }

    /**
     * Fills title, member count and announcement from the conversation detail, which may be
     * wrapped in data, conversation or message. Title priority runs from the detail's name, title
     * or group_name to the conversation-list title, the current title and the default label. The
     * count replaces the current one only when positive. The announcement is always overwritten,
     * so a missing field clears it. Errors leave state untouched.
     */
    private suspend fun loadConversationDetail(conversationId: String, fallbackTitle: String?) {
        when (val detailResp = safeApiCall { imApi.getConversation(conversationId) }) {
            is NetworkResult.Success -> {
                val obj = detailResp.data?.asJsonObjectOrNull()?.let { root ->
                    unwrapDataObject(root) ?: root
                }
                val resolvedTitle = obj?.stringValue("name", "title", "group_name")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: fallbackTitle?.trim()?.takeIf { it.isNotEmpty() }
                    ?: _uiState.value.title.trim().takeIf { it.isNotEmpty() }
                    ?: "群聊"
                val resolvedMemberCount = obj?.let { resolveMemberCount(it) }
                val resolvedAnnouncement = obj?.stringValue("announcement")
                _uiState.value = _uiState.value.copy(
                    title = resolvedTitle,
                    memberCount = resolvedMemberCount?.takeIf { it > 0 } ?: _uiState.value.memberCount,
                    announcement = resolvedAnnouncement
                )
            }
            is NetworkResult.Error -> Unit
        }
    }

    /**
     * Completes the header from the user's groups, reading only the first page of up to 100; if
     * the group is not there nothing changes. A server name wins, else a current title other than
     * the default label, else the fallback title, else the current title as is.
     */
    private suspend fun ensureGroupInfo(groupId: String, fallbackTitle: String?) {
        when (val groupResp = safeApiCall { imApi.getUserGroups(page = 1, pageSize = 100) }) {
            is NetworkResult.Success -> {
                val targetGroup = extractList(groupResp.data).firstOrNull { obj ->
                    obj.stringValue("group_id", "id", "target_id", "groupId") == groupId
                } ?: return
                val resolvedTitle = targetGroup.stringValue("name", "group_name", "title")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: _uiState.value.title.takeIf { it.trim().isNotEmpty() && it != "群聊" }
                    ?: fallbackTitle?.takeIf { it.isNotBlank() }
                    ?: _uiState.value.title
                val resolvedMemberCount = resolveMemberCount(targetGroup)
                _uiState.value = _uiState.value.copy(
                    title = resolvedTitle,
                    memberCount = resolvedMemberCount?.takeIf { it > 0 } ?: _uiState.value.memberCount
                )
            }
            is NetworkResult.Error -> Unit
        }
    }

    /**
     * Only page 1 sets memberCount: the server total if positive, else that page's size. Example:
     * no total and 37 members on page 1 sets memberCount to 37 and, being under 100, ends the
     * loop. An error ends the loop quietly with whatever was cached so far.
     */
    private suspend fun loadGroupMemberProfiles(groupId: String) {
        // 分页拉取群成员（最多 10 页），缓存昵称与头像，用于渲染左侧消息头像。
        val pageSize = 100
        var page = 1
        var totalFromServer: Int? = null
        var loaded = 0
        while (true) {
            when (val resp = safeApiCall { imApi.getGroupMembers(groupId = groupId, page = page, pageSize = pageSize) }) {
                is NetworkResult.Success -> {
                    val members = parseMembersFromJson(resp.data)
                    members.forEach { (userId, profile) ->
                        cacheMemberProfile(userId, profile.nickname, profile.avatarUrl)
                    }
                    loaded += members.size
                    if (page == 1) {
                        val meta = resp.data?.asJsonObjectOrNull()?.let { root ->
                            unwrapDataObject(root) ?: root
                        }
                        val fromServer = meta?.intValue("total", "total_count", "member_count", "memberCount", "count")
                        totalFromServer = if (fromServer != null && fromServer > 0) fromServer else members.size.takeIf { it > 0 }
                        if (totalFromServer != null && totalFromServer > 0) {
                            _uiState.value = _uiState.value.copy(
                                memberCount = totalFromServer
                            )
                        }
                    }
                    // Example: 100 members on page 1 fetches page 2; 60 there ends the loop with
                    // loaded at 160. The page cap limits this to 1000 profiles.
                    if (members.size < pageSize || page >= 10) break
                    page++
                }
                is NetworkResult.Error -> {
                    break
                }
            }
        }
        // 仅在尚无成员总数时，以已加载的成员数量兜底。
        if (loaded > 0 && (_uiState.value.memberCount ?: 0) <= 0) {
            _uiState.value = _uiState.value.copy(memberCount = loaded)
        }
    }

    /**
     * Finds the member array as the top-level array or under list, members or data of the possibly
     * unwrapped object; any other shape yields an empty list. Entries that are not objects or lack
     * a string user_id, id or uid are skipped, and a missing nickname becomes the unset-nickname
     * label.
     */
    private fun parseMembersFromJson(raw: JsonElement?): List<Pair<String, GroupMemberProfile>> {
        val membersArray = when (raw) {
            null -> null
            is JsonArray -> raw
            is JsonObject -> {
                val normalizedRoot = unwrapDataObject(raw) ?: raw
                normalizedRoot.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: normalizedRoot.get("members")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?: normalizedRoot.get("data")?.takeIf { it.isJsonArray }?.asJsonArray
            }
            else -> null
        } ?: return emptyList()

        return membersArray.mapNotNull { element ->
            val member = element.asJsonObjectOrNull() ?: return@mapNotNull null
            val userId = member.stringValue("user_id", "id", "uid") ?: return@mapNotNull null
            val nickname = member.stringValue("nickname", "name", "user_name", "user_nickname") ?: "未设置昵称"
            val avatar = member.stringValue("user_avatar", "avatar", "avatar_url", "head_img", "headImg")
            userId to GroupMemberProfile(nickname = nickname, avatarUrl = avatar)
        }
    }

    /**
     * Removes every ID: prefix, case-insensitively, then trims, so " id:42 " and "42" compare
     * equal; null gives an empty string.
     */
    private fun normalizeUserId(userId: String?): String {
        return userId
            ?.replace("ID:", "", ignoreCase = true)
            ?.trim()
            .orEmpty()
    }

    /**
     * A blank id on either side never counts as self, so messages without a sender go on the left.
     */
    private fun isSelfUser(senderId: String?, myUserId: String?): Boolean {
        if (senderId.isNullOrBlank() || myUserId.isNullOrBlank()) return false
        return normalizeUserId(senderId) == normalizeUserId(myUserId)
    }

    /**
     * Stores a profile under the normalized id, replacing any earlier one. Ids that normalize to
     * empty are skipped, a blank nickname becomes the unset-nickname label and a blank avatar
     * becomes null.
     */
    private fun cacheMemberProfile(userId: String, nickname: String?, avatarUrl: String?) {
        val key = normalizeUserId(userId)
        if (key.isEmpty()) return
        val resolvedNickname = nickname?.trim()?.takeIf { it.isNotEmpty() } ?: "未设置昵称"
        val resolvedAvatar = avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        memberProfileByUserId[key] = GroupMemberProfile(
            nickname = resolvedNickname,
            avatarUrl = resolvedAvatar
        )
    }

    /**
     * Lookup by normalized id; null or empty ids give null.
     */
    private fun memberProfileFor(userId: String?): GroupMemberProfile? {
        val key = normalizeUserId(userId)
        if (key.isEmpty()) return null
        return memberProfileByUserId[key]
    }

    /**
     * The name carried by the message wins, then the cached nickname, then a generic member label.
     */
    private fun resolveSenderNickname(senderId: String?, fromMessage: String?): String {
        return fromMessage?.trim()?.takeIf { it.isNotEmpty() }
            ?: memberProfileFor(senderId)?.nickname
            ?: "群成员"
    }

    /**
     * Bumps a counter so each request is a new value in the state, even when nothing else changed.
     */
    private fun requestScrollToLatest() {
        _uiState.value = _uiState.value.copy(
            scrollToLatestNonce = _uiState.value.scrollToLatestNonce + 1
        )
    }

    /**
     * Takes the first positive count among several keys. Failing that, it uses the size of a
     * non-empty members or member_list array, and failing that it reads the count keys again,
     * which may give zero. Example: member_count 0 with a three-entry members array gives 3.
     * Callers ignore results that are not positive.
     */
    private fun resolveMemberCount(obj: JsonObject): Int? {
        return obj.intValue(
            "member_count",
            "memberCount",
            "members_count",
            "user_count",
            "total",
            "total_count",
            "count"
        )?.takeIf { it > 0 } ?: (obj.get("members") ?: obj.get("member_list"))?.let { members ->
            if (members.isJsonArray) members.asJsonArray.size().takeIf { it > 0 } else null
        } ?: obj.intValue("member_count", "memberCount", "count")
    }

    /**
     * Replaces the whole list with the first page of 50 messages. The page is reversed before
     * mapping, and live messages are appended after it later. Timestamps are cleared before
     * mapping because mapMessageJsonToChatItem records them as it goes, and messageIdSet is
     * rebuilt from the mapped items. Entries without a string id are dropped. On error only the
     * error text is set and the current list stays.
     */
    internal suspend fun loadMessages(conversationId: String) {
        when (val msgResp = safeApiCall { imApi.getMessages(conversationId, page = 1, pageSize = 50) }) {
            is NetworkResult.Success -> {
                val list = extractList(msgResp.data)
                messageTimestamps.clear()
                val items = list.asReversed().mapNotNull { mapMessageJsonToChatItem(it) }
                messageIdSet.clear()
                items.forEach { item -> item.messageIdOrNull()?.let { messageIdSet.add(it) } }
                publishMessages(items)
            }
            is NetworkResult.Error -> {
                _uiState.value = _uiState.value.copy(error = msgResp.exception.message ?: "获取消息失败")
            }
        }
    }

    /**
     * Derives the socket url from the REST base url and connects with the stored token; called
     * after the initial load and on every reconnect attempt.
     */
    private fun connectWs() {
        val token = AuthStorage.token
        val wsUrl = buildWsConnectUrl(NetworkManager.baseUrl())
        WebSocketManager.connect(wsUrl, token)
    }

    /**
     * Connected stops any reconnect loop, marks the UI connected and restarts the heartbeat.
     * Closed and Error start the reconnect loop, and received text goes to handleWsText. None of
     * these handlers suspends, so collectLatest never cuts one short when the next event arrives.
     */
    private fun startCollectWsEventsIfNeeded() {
        if (wsCollectJob != null) return
        wsCollectJob = viewModelScope.launch {
            WebSocketManager.events.collectLatest { event ->
                when (event) {
                    is WebSocketEvent.Connected -> {
                        reconnectJob?.cancel()
                        _uiState.value = _uiState.value.copy(connected = true)
                        startHeartbeat()
                    }
                    is WebSocketEvent.MessageReceived -> handleWsText(event.text)
                    is WebSocketEvent.Closed, is WebSocketEvent.Error -> scheduleReconnect()
                    else -> Unit
                }
            }
        }
    }

    /**
     * Sends a ping at once and then every 30 seconds until cancelled; pong replies are ignored in
     * handleWsText.
     */
    internal fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                WebSocketManager.send("{\"type\":\"ping\"}")
                delay(30_000)
            }
        }
    }

    /**
     * Marks the UI disconnected and, unless a loop is already running, retries until a Connected
     * event sets connected again, which also cancels this job.
     */
    internal fun scheduleReconnect() {
        _uiState.value = _uiState.value.copy(connected = false)
        if (reconnectJob?.isActive == true) return
        reconnectJob = viewModelScope.launch {
            var attempt = 0
            while (!_uiState.value.connected) {
                // Delays run 1, 2, 4, 8 and 16 seconds; from attempt 5 on, 1 shl 5 gives 32000 ms,
                // capped at 30000.
                val backoffMs = minOf(30_000, (1 shl minOf(attempt, 5)) * 1000).toLong()
                delay(backoffMs)
                connectWs()
                attempt++
            }
        }
    }

    /**
     * Parses a frame and dispatches on its string type. Malformed JSON, non-object frames, frames
     * without a string type and unknown types are all dropped.
     */
    internal fun handleWsText(text: String) {
        val root = runCatching { JsonParser().parse(text) }.getOrNull()?.asJsonObjectOrNull() ?: return
        val type = root.stringValue("type") ?: return
        when (type) {
            "pong" -> Unit
            "im.message.new" -> handleNewMessage(root)
            "im.message.recalled" -> handleMessageRecalled(root)
            "im.member.joined" -> handleMemberJoined(root)
            "im.member.left" -> handleMemberLeft(root)
            "im.group.dismissed" -> handleGroupDismissed(root)
            "im.group.updated" -> handleGroupUpdated(root)
            else -> Unit
        }
    }

    /**
     * Appends a pushed message when it belongs to the bound group. The nested message object is
     * mapped like history items. An id already in messageIdSet is ignored, which covers a send
     * whose HTTP reply was handled first. New items are appended and the list is asked to scroll
     * to the end.
     */
    private fun handleNewMessage(obj: JsonObject) {
        val currentGroupId = _uiState.value.groupId.trim()
        if (currentGroupId.isBlank()) return
        if (!matchesGroupWsEvent(currentGroupId, obj)) {
            Log.d(
                tag,
                "drop im.message.new: groupId=$currentGroupId conv=${obj.stringValue("conversation_id")} target=${obj.stringValue("target_id")}"
            )
            return
        }

        val messageJson = obj.get("message")?.asJsonObjectOrNull() ?: return
        val item = mapMessageJsonToChatItem(messageJson) ?: return
        // Every variant but Time carries a message id; Time has none, so such an item is never
        // appended here.
        val itemId = when (item) {
            is ChatItem.LeftText -> item.messageId
            is ChatItem.RightText -> item.messageId
            is ChatItem.LeftVoice -> item.messageId
            is ChatItem.RightVoice -> item.messageId
            is ChatItem.LeftImage -> item.messageId
            is ChatItem.RightImage -> item.messageId
            is ChatItem.LeftVideo -> item.messageId
            is ChatItem.RightVideo -> item.messageId
            is ChatItem.LeftActivityCard -> item.messageId
            else -> null
        } ?: return
        if (messageIdSet.contains(itemId)) return
        messageIdSet.add(itemId)
        appendMessage(item)
        requestScrollToLatest()
    }

    /**
     * Applies name and announcement from data.updates only when group_id equals the bound group id
     * exactly; fields absent from the update keep their current values.
     */
    private fun handleGroupUpdated(obj: JsonObject) {
        val currentGroupId = _uiState.value.groupId
        if (obj.stringValue("group_id") != currentGroupId) return
        val updates = obj.get("data")?.asJsonObjectOrNull()?.get("updates")?.asJsonObjectOrNull() ?: return
        val announcement = updates.stringValue("announcement")
        val groupName = updates.stringValue("name")
        _uiState.value = _uiState.value.copy(
            title = groupName ?: _uiState.value.title,
            announcement = announcement ?: _uiState.value.announcement
        )
    }

    /**
     * Removes a listed message and adds a recall notice at the end of the list, not where the
     * message was. Ids missing from messageIdSet are ignored, so a repeated recall adds no second
     * notice.
     */
    private fun handleMessageRecalled(obj: JsonObject) {
        val currentGroupId = _uiState.value.groupId.trim()
        if (currentGroupId.isBlank()) return
        if (!matchesGroupWsEvent(currentGroupId, obj)) return
        val messageId = obj.stringValue("message_id") ?: return
        if (!messageIdSet.contains(messageId)) return
        messageIdSet.remove(messageId)
        messageTimestamps.remove(messageId)
        replaceMessages { items ->
            items.filterNot { item ->
                when (item) {
                    is ChatItem.LeftText -> item.messageId == messageId
                    is ChatItem.RightText -> item.messageId == messageId
                    is ChatItem.LeftVoice -> item.messageId == messageId
                    is ChatItem.RightVoice -> item.messageId == messageId
                    is ChatItem.LeftImage -> item.messageId == messageId
                    is ChatItem.RightImage -> item.messageId == messageId
                    is ChatItem.LeftVideo -> item.messageId == messageId
                    is ChatItem.RightVideo -> item.messageId == messageId
                    is ChatItem.LeftActivityCard -> item.messageId == messageId
                    is ChatItem.Time -> false
                }
            } + ChatItem.Time(text = "撤回了一条消息")
        }
    }

    /**
     * Caches the new member's profile, using the user id as nickname if none is given, so their
     * later messages get a name and avatar; then appends a join notice highlighting that nickname.
     */
    private fun handleMemberJoined(obj: JsonObject) {
        val currentGroupId = _uiState.value.groupId
        if (obj.stringValue("group_id") != currentGroupId) return
        val data = obj.get("data")?.asJsonObjectOrNull() ?: return
        val userId = data.stringValue("user_id") ?: return
        val nickname = data.stringValue("nickname", "name", "user_name", "sender_name") ?: userId
        cacheMemberProfile(
            userId = userId,
            nickname = nickname,
            avatarUrl = data.stringValue("user_avatar", "avatar", "avatar_url", "head_img")
        )
        publishMessages(
            rawMessages() + ChatItem.Time(
                text = "已成功加入该群聊",
                kind = ChatTimeKind.MemberJoin,
                highlightName = nickname
            )
        )
    }

    /**
     * Appends a leave notice naming the raw user id; the cached profile is kept.
     */
    private fun handleMemberLeft(obj: JsonObject) {
        val currentGroupId = _uiState.value.groupId
        if (obj.stringValue("group_id") != currentGroupId) return
        val data = obj.get("data")?.asJsonObjectOrNull() ?: return
        val userId = data.stringValue("user_id") ?: return
        publishMessages(rawMessages() + ChatItem.Time(text = "成员($userId) 离开群聊"))
    }

    /**
     * Shows the dismissal error and tears the socket down. Heartbeat, reconnect and the collector
     * are stopped before disconnecting, so no later Closed event reaches scheduleReconnect.
     * wsCollectJob is reset so a later bind can collect again.
     */
    private fun handleGroupDismissed(obj: JsonObject) {
        val currentGroupId = _uiState.value.groupId
        if (obj.stringValue("group_id") != currentGroupId) return
        _uiState.value = _uiState.value.copy(
            connected = false,
            error = "群聊已解散"
        )
        heartbeatJob?.cancel()
        reconnectJob?.cancel()
        wsCollectJob?.cancel()
        wsCollectJob = null
        WebSocketManager.disconnect()
    }

    /**
     * Returns the group id paired with the first matching entry's name, title or group_name. An
     * entry matches when its target_id, group_id or targetId, or its conversation_id or id, equals
     * groupId exactly. Entries typed group with other ids are passed over.
     */
    private fun findConversationForGroup(data: JsonElement?, groupId: String): Pair<String, String?>? {
        val list = extractList(data)
        for (obj in list) {
            val conversationType = obj.stringValue("conversation_type", "type").orEmpty()
            val targetId = obj.stringValue("target_id", "group_id", "targetId").orEmpty()
            val conversationId = obj.stringValue("conversation_id", "id").orEmpty()
            val isGroup = conversationType.equals("group", ignoreCase = true)
            val targetMatch = targetId == groupId
            val convMatch = conversationId == groupId
            if (!(isGroup || targetMatch || convMatch)) continue
            if (targetMatch || convMatch) {
                return groupId to obj.stringValue("name", "title", "group_name")
            }
        }
        return null
    }

    /**
     * Decides whether a socket event belongs to the bound group. conversation_type is read first,
     * then type, and any non-blank value other than group, in any case, rejects the event.
     * Otherwise conversation_id or target_id must equal groupId after trimming, and an event with
     * neither is rejected.
     */
    private fun matchesGroupWsEvent(groupId: String, obj: JsonObject): Boolean {
        val conversationType = obj.stringValue("conversation_type", "type")
        if (!conversationType.isNullOrBlank() && !conversationType.equals("group", ignoreCase = true)) {
            return false
        }
        val candidateIds = listOfNotNull(
            obj.stringValue("conversation_id"),
            obj.stringValue("target_id")
        )
        if (candidateIds.isEmpty()) return false
        return candidateIds.any { it.trim() == groupId }
    }

    /**
     * Accepts a bare array or an object, unwrapped first, that holds an array under list, messages
     * or data, checked in that order. Non-object elements are dropped and any other shape gives an
     * empty list.
     */
    private fun extractList(data: JsonElement?): List<JsonObject> {
        if (data == null) return emptyList()
        val arr = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> {
                val root = data.asJsonObject
                val normalized = unwrapDataObject(root) ?: root
                when {
                    normalized.get("list")?.isJsonArray == true -> normalized.getAsJsonArray("list")
                    normalized.get("messages")?.isJsonArray == true -> normalized.getAsJsonArray("messages")
                    normalized.get("data")?.isJsonArray == true -> normalized.getAsJsonArray("data")
                    else -> JsonArray()
                }
            }
            else -> JsonArray()
        }
        return arr.mapNotNull { it.asJsonObjectOrNull() }
    }

    /**
     * Turns one message object into a chat item, or null when it has no string message_id or id,
     * and records its timestamp as a side effect. message_type only picks voice. Otherwise content
     * decides, in this order: another member's activity card, then video, then image, then text.
     * Self messages go right and others go left with a resolved name. Only text and activity items
     * carry a badge.
     */
    private fun mapMessageJsonToChatItem(obj: JsonObject): ChatItem? {
        val msg = (unwrapDataObject(obj) ?: obj)
        val messageId = msg.stringValue("message_id", "id") ?: return null
        recordMessageTimestamp(messageId, ChatTimeHelper.parseTimestampMillis(msg))
        val senderId = msg.stringValue("sender_id", "from") ?: ""
        val type = msg.stringValue("message_type", "type") ?: "text"
        val myUserId = AuthStorage.userId
        val senderAvatarUrl = msg.stringValue(
            "sender_avatar",
            "senderAvatar",
            "sender_avatar_url",
            "avatar",
            "avatar_url",
            "user_avatar"
        )
        if (type == "voice") {
            val contentJson = parseContentObject(msg.get("content"), "voice")
            val avatarFromContent = senderAvatarUrl
                ?: contentJson?.stringValue(
                    "sender_avatar",
                    "senderAvatar",
                    "sender_avatar_url",
                    "avatar",
                    "avatar_url",
                    "user_avatar"
                )
            // A missing duration defaults to 1, and the url stays null when content has none of
            // the listed keys.
            val duration = contentJson?.intValue("duration") ?: 1
            val realVoiceUrl = contentJson?.stringValue("audio", "voice", "url", "voice_url", "voiceUrl")
            return if (isSelfUser(senderId, myUserId)) {
                ChatItem.RightVoice(
                    messageId = messageId,
                    rightAvatarRes = defaultAvatarRes(),
                    rightAvatarUrl = resolveAvatarUrl(senderId, avatarFromContent),
                    voiceUrl = realVoiceUrl,
                    duration = duration
                )
            } else {
                val senderName = msg.stringValue("sender_name", "nickname", "sender_nickname")
                ChatItem.LeftVoice(
                    messageId,
                    defaultAvatarRes(),
                    resolveAvatarUrl(senderId, avatarFromContent),
                    resolveSenderNickname(senderId, senderName),
                    realVoiceUrl,
                    duration,
                    false
                )
            }
        }
        // Text parsing rules apply here, so a plain-string content becomes a text body.
        val contentJson = parseContentObject(msg.get("content"), "text")
        val avatarFromContent = senderAvatarUrl
            ?: contentJson?.stringValue(
                "sender_avatar",
                "senderAvatar",
                "sender_avatar_url",
                "avatar",
                "avatar_url",
                "user_avatar"
            )
        mapActivityCardIfPresent(
            messageId = messageId,
            root = msg,
            content = contentJson,
            senderId = senderId,
            senderAvatarUrl = avatarFromContent,
            myUserId = myUserId
        )?.let { return it }

        // Checked before image, so content holding a video url is shown as video even if an image
        // url is also present.
        val videoUrl = contentJson?.stringValue("video", "video_url", "url")
        if (!videoUrl.isNullOrBlank()) {
            val coverUrl = resolveVideoCoverUrl(contentJson)
            return if (isSelfUser(senderId, myUserId)) {
                ChatItem.RightVideo(
                    messageId = messageId,
                    rightAvatarRes = defaultAvatarRes(),
                    rightAvatarUrl = resolveAvatarUrl(senderId, avatarFromContent),
                    videoUrl = videoUrl,
                    coverUrl = coverUrl
                )
            } else {
                val senderName = msg.stringValue("sender_name", "nickname", "sender_nickname")
                ChatItem.LeftVideo(
                    messageId = messageId,
                    leftAvatarRes = defaultAvatarRes(),
                    leftAvatarUrl = resolveAvatarUrl(senderId, avatarFromContent),
                    senderName = resolveSenderNickname(senderId, senderName),
                    videoUrl = videoUrl,
                    coverUrl = coverUrl
                )
            }
        }
        val imageUrl = contentJson?.stringValue("image", "image_url", "url")
        if (!imageUrl.isNullOrBlank()) {
            return if (isSelfUser(senderId, myUserId)) {
                ChatItem.RightImage(
                    messageId = messageId,
                    rightAvatarRes = defaultAvatarRes(),
                    rightAvatarUrl = resolveAvatarUrl(senderId, avatarFromContent),
                    imageUrl = imageUrl
                )
            } else {
                val senderName = msg.stringValue("sender_name", "nickname", "sender_nickname")
                ChatItem.LeftImage(
                    messageId = messageId,
                    leftAvatarRes = defaultAvatarRes(),
                    leftAvatarUrl = resolveAvatarUrl(senderId, avatarFromContent),
                    senderName = resolveSenderNickname(senderId, senderName),
                    imageUrl = imageUrl
                )
            }
        }
        // Text comes from content, then from the message root, else is empty.
        val text = contentJson?.stringValue("text") ?: msg.stringValue("text") ?: ""
        return if (isSelfUser(senderId, myUserId)) {
            ChatItem.RightText(
                messageId = messageId,
                rightAvatarRes = defaultAvatarRes(),
                rightAvatarUrl = resolveAvatarUrl(senderId, avatarFromContent),
                text = text
            )
        } else {
            val senderName = msg.stringValue("sender_name", "nickname", "sender_nickname")
            ChatItem.LeftText(
                messageId = messageId,
                leftAvatarRes = defaultAvatarRes(),
                leftAvatarUrl = resolveAvatarUrl(senderId, avatarFromContent),
                senderName = resolveSenderNickname(senderId, senderName),
                senderBadge = resolveSenderBadge(msg),
                text = text
            )
        }
    }

    /**
     * First string among the cover keys, or null.
     */
    private fun resolveVideoCoverUrl(json: JsonObject?): String? {
        if (json == null) return null
        return json.stringValue(
            "video_cover",
            "cover",
            "cover_url",
            "poster",
            "thumbnail"
        )
    }

    private fun defaultAvatarRes(): Int {
        return DefaultImagePlaceholders.avatar
    }

    /**
     * The user's stored avatar, trimmed; a blank value becomes null.
     */
    private fun selfAvatarUrl(): String? {
        return AuthStorage.avatar?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * An avatar in the payload wins; otherwise self messages use the user's own avatar and others
     * use the cached member avatar, which may be null.
     */
    private fun resolveAvatarUrl(senderId: String?, fromApi: String?): String? {
        fromApi?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (isSelfUser(senderId, AuthStorage.userId)) {
            return selfAvatarUrl()
        }
        return memberProfileFor(senderId)?.avatarUrl
    }

    /**
     * A lowercased role of owner or admin, or the owner label itself, yields the owner badge;
     * anything else yields none.
     */
    private fun resolveSenderBadge(msg: JsonObject): String? {
        val role = msg.stringValue("sender_role", "role", "member_role", "group_role")
            ?.lowercase()
        return if (role == "群主" || role == "admin" || role == "owner") "群主" else null
    }

    /**
     * Builds a left-side activity card when someone else's message carries an activity id in
     * content or content.activity. Self messages and messages without such an id return null and
     * fall through to the other kinds. Fields come from the nested activity object when present,
     * else from content, and title, time and location get placeholder labels when missing.
     */
    private fun mapActivityCardIfPresent(
        messageId: String,
        root: JsonObject,
        content: JsonObject?,
        senderId: String,
        senderAvatarUrl: String?,
        myUserId: String?
    ): ChatItem? {
        if (isSelfUser(senderId, myUserId)) return null
        val activityId = content?.stringValue("activity_id", "activityId", "id")
            ?: content?.get("activity")?.asJsonObjectOrNull()?.stringValue("activity_id", "id")
        if (activityId.isNullOrBlank()) return null
        val activity = content?.get("activity")?.asJsonObjectOrNull() ?: content
        val title = activity?.stringValue("title", "activity_title")
            ?: content?.stringValue("title")
            ?: "活动"
        val time = activity?.stringValue("start_time", "startTime")
            ?: ""
        val endTime = activity?.stringValue("end_time", "endTime")
        // Missing start or end times are passed as empty strings; a blank formatted range becomes
        // the time-undetermined label.
        val formattedTime = formatActivityDetailTimeRange(time, endTime ?: "")
        val resolvedTime = formattedTime.ifBlank { "时间未定" }
        val location = activity?.stringValue("location_name", "location", "location_address")
            ?: content?.stringValue("location_name", "location")
            ?: "地点未定"
        val cover = activity?.stringValue("cover", "cover_url", "image")
            ?: content?.stringValue("cover", "cover_url", "image")
        return ChatItem.LeftActivityCard(
            messageId = messageId,
            leftAvatarRes = defaultAvatarRes(),
            leftAvatarUrl = resolveAvatarUrl(senderId, senderAvatarUrl),
            senderName = resolveSenderNickname(senderId, root.stringValue("sender_name", "nickname", "sender_nickname")),
            senderBadge = resolveSenderBadge(root),
            activityId = activityId,
            title = title,
            time = resolvedTime,
            location = location,
            imageUrl = cover
        )
    }

    /**
     * Null, zero and negative times are ignored, leaving any earlier entry for the id.
     */
    private fun recordMessageTimestamp(messageId: String, millis: Long?) {
        if (millis != null && millis > 0L) {
            messageTimestamps[messageId] = millis
        }
    }

    /**
     * Moves a placeholder's time to the server id, or uses the current time if none was recorded.
     */
    private fun transferMessageTimestamp(fromId: String, toId: String) {
        val ts = messageTimestamps.remove(fromId) ?: System.currentTimeMillis()
        messageTimestamps[toId] = ts
    }

    /** 剥掉时间分隔后的真实消息流（供追加/替换消息） */
    private fun rawMessages(): List<ChatItem> = ChatTimeHelper.stripDateDividers(_uiState.value.messages)

    /**
     * Every list change lands here; dividers are recomputed from the given items and
     * messageTimestamps, so callers pass lists built from rawMessages.
     */
    private fun publishMessages(raw: List<ChatItem>) {
        _uiState.value = _uiState.value.copy(
            messages = ChatTimeHelper.injectTimeDividers(raw, messageTimestamps)
        )
    }

    /**
     * Stamps the item's id with the given time, now by default, replacing any time recorded during
     * mapping, then appends it after the current raw list.
     */
    private fun appendMessage(item: ChatItem, timestampMillis: Long = System.currentTimeMillis()) {
        item.messageIdOrNull()?.let { recordMessageTimestamp(it, timestampMillis) }
        publishMessages(rawMessages() + item)
    }

    /**
     * Applies the transform to the divider-free list and republishes it with fresh dividers.
     */
    private fun replaceMessages(transform: (List<ChatItem>) -> List<ChatItem>) {
        publishMessages(transform(rawMessages()))
    }

    private fun buildWsConnectUrl(baseUrl: String): String {
        val wsBase = when {
            baseUrl.startsWith("https://") -> "wss://${baseUrl.removePrefix("https://")}"
            baseUrl.startsWith("http://") -> "ws://${baseUrl.removePrefix("http://")}"
            else -> baseUrl
        }
        val normalized = if (wsBase.endsWith("/")) wsBase else "$wsBase/"
        return "${normalized}ws/connect"
    }

    /**
     * Content may be an object or a JSON string. A string that parses to an object is used as that
     * object. Any other string is wrapped for text, so "hi" becomes an object with text hi, and
     * gives null for other types. runCatching swallows malformed JSON.
     */
    private fun parseContentObject(content: JsonElement?, messageType: String): JsonObject? {
        return when {
            content == null -> null
            content.isJsonObject -> content.asJsonObject
            content.isJsonPrimitive && content.asJsonPrimitive.isString -> {
                val raw = content.asString
                val parsed = runCatching { JsonParser().parse(raw) }.getOrNull()
                if (parsed != null && parsed.isJsonObject) {
                    parsed.asJsonObject
                } else if (messageType == "text") {
                    JsonObject().apply { addProperty("text", raw) }
                } else {
                    null
                }
            }
            else -> null
        }
    }

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

    /**
     * Returns the first nested object among data, conversation and message, or null so callers
     * fall back to the root.
     */
    private fun unwrapDataObject(obj: JsonObject): JsonObject? {
        return obj.get("data")?.asJsonObjectOrNull()
            ?: obj.get("conversation")?.asJsonObjectOrNull()
            ?: obj.get("message")?.asJsonObjectOrNull()
    }

    /**
     * The first key whose value is a JSON string wins, and numbers are skipped. Example: with keys
     * message_id and id, an object holding message_id 12 and id "m1" yields "m1", while one
     * holding only message_id 12 yields null.
     */
    private fun JsonObject.stringValue(vararg keys: String): String? {
        for (key in keys) {
            val value = get(key)
            if (value != null && value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                return value.asString
            }
        }
        return null
    }

    /**
     * Accepts numbers and numeric strings after trimming, so " 42 " gives 42; a non-numeric string
     * moves on to the next key.
     */
    private fun JsonObject.intValue(vararg keys: String): Int? {
        for (key in keys) {
            val value = get(key)
            if (value != null && value.isJsonPrimitive) {
                val primitive = value.asJsonPrimitive
                if (primitive.isNumber) return primitive.asInt
                if (primitive.isString) primitive.asString.trim().toIntOrNull()?.let { return it }
            }
        }
        return null
    }
}
