/*
 * Fetches the first page of the user's groups and turns loosely shaped JSON into chat list items
 * exposed as Compose state. refresh launches one request at a time on viewModelScope and sets one
 * of two loading flags. On success it replaces conversations with the parseGroups output; on error
 * it sets errorMessage and keeps the old list. Parsing runs extractList, then mapGroup, then the
 * preview, sender and time helpers, and each helper tries several alternative key names in a fixed
 * order. loadInitial triggers only while the list is empty and nothing is loading.
 */
package com.fenvovel.mryq.ui.feature.message

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.ui.feature.FriendsCircle.FriendsCircleChatItem
import com.fenvovel.mryq.utils.DateUtils
import kotlinx.coroutines.launch

/**
 * 会话列表：群会话通过 [ImApiService.getUserGroups] 拉取并解析。
 */
class ConversationListViewModel : ViewModel() {

    /**
     * Created once per ViewModel instance and shared by every refresh.
     */
    private val imApi: ImApiService = NetworkManager.create(ImApiService::class.java)

    /**
     * Replaced whole on each successful fetch and left untouched on failure, so a stale list stays
     * visible beside the error.
     */
    var conversations by mutableStateOf<List<FriendsCircleChatItem>>(emptyList())
        private set

    /** 下拉刷新指示器 */
    var isRefreshing by mutableStateOf(false)
        private set

    /** 首次拉取会话时的加载状态 */
    var isInitialLoading by mutableStateOf(false)
        private set

    /**
     * Cleared at the start of each request; on failure it holds the exception message, or a fixed
     * fallback text when the message is null.
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    fun loadInitial() {
        // Makes repeated calls harmless: a loaded list or an in-flight load of either kind skips
        // the fetch.
        if (conversations.isNotEmpty() || isRefreshing || isInitialLoading) return
        refresh(showPullIndicator = false)
    }

    /**
     * @param showPullIndicator true：下拉刷新；false：首次加载
     */
    fun refresh(showPullIndicator: Boolean = true) {
        // This guard plus the flags set inside the coroutine keep to a single request; both flags
        // are cleared together at the end.
        if (isRefreshing || isInitialLoading) return
        viewModelScope.launch {
            if (showPullIndicator) {
                isRefreshing = true
            } else {
                isInitialLoading = true
            }
            errorMessage = null
            // Only page 1 with up to 50 groups is requested, and no later pages are fetched.
            when (val result = safeApiCall { imApi.getUserGroups(page = 1, pageSize = 50) }) {
                is NetworkResult.Success -> {
                    conversations = parseGroups(result.data)
                }
                is NetworkResult.Error -> {
                    errorMessage = result.exception.message ?: "加载聊天列表失败"
                    Log.e(TAG, "refresh failed", result.exception)
                }
            }
            // 请求结束后收起加载态
            isRefreshing = false
            // Both flags are reset whichever one was set, so a pull refresh can follow a first
            // load.
            isInitialLoading = false
        }
    }

    /**
     * Null or scalar input gives an empty list, and entries that are not objects or lack a string
     * group id are dropped.
     */
    internal fun parseGroups(data: JsonElement?): List<FriendsCircleChatItem> {
        return extractList(data).mapNotNull { mapGroup(it) }
    }

    private fun mapGroup(obj: JsonObject): FriendsCircleChatItem? {
        val root = unwrapDataObject(obj) ?: obj
        // Only JSON strings count, so {"id":"g1"} yields "g1" while {"group_id":123} makes this
        // entry null and it is skipped.
        val groupId = stringValue(root, "group_id", "id", "groupId") ?: return null
        // A missing, non-string or blank name falls back to the default title.
        val name = stringValue(root, "name", "group_name", "title")?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_CONVERSATION_TITLE
        val avatar = stringValue(root, "avatar", "group_avatar", "avatar_url")
        val preview = resolveGroupMessagePreview(root)
        // The first key present with a string value wins; the raw value is then shown relative or
        // as is.
        val timeRaw = stringValue(root, "msg_l_at", "msg_lt", "last_message_at", "last_message_time", "updated_at", "update_time")
        val formattedTime = formatConversationTime(timeRaw)
        // A missing or non-numeric count becomes 0, and negatives are clamped to 0 below.
        val unread = intValue(root, "unread_count", "unread", "unreadCount") ?: 0

        return FriendsCircleChatItem(
            id = groupId,
            conversationType = "group",
            targetId = groupId,
            nickname = name,
            avatar = avatar,
            sourceTag = "群聊",
            preview = preview,
            time = formattedTime,
            unreadCount = unread.coerceAtLeast(0)
        )
    }

    /**
     * Explicit preview fields take precedence; otherwise the preview is derived from the last
     * message object.
     */
    private fun resolveGroupMessagePreview(root: JsonObject): String {
        val directPreview = stringValue(root, "last_message_preview", "preview", "last_message_text")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (directPreview != null) {
            return directPreview
        }
        val lastMsg = resolveLastMessageObject(root)
        val body = resolveLastMessagePreview(lastMsg)
        val senderName = resolveLastMessageSender(root, lastMsg)
        return formatGroupMessagePreview(senderName, body)
    }

    /**
     * Sender fields on the message itself are checked before group-level ones, which include owner
     * names as a last resort.
     */
    private fun resolveLastMessageSender(root: JsonObject, lastMsg: JsonObject?): String? {
        if (lastMsg != null) {
            stringValue(
                lastMsg,
                "sender_nickname",
                "senderNickname",
                "sender_name",
                "senderName",
                "nickname",
                "name"
            )?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        stringValue(
            root,
            "last_sender_nickname",
            "lastSenderNickname",
            "sender_nickname",
            "senderNickname",
            "sender_name",
            "owner_nickname",
            "ownerNickname",
            "owner_name"
        )?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    /**
     * Example: sender "Ann" and body "hi" give "Ann：hi" with a full-width colon; a blank body
     * gives "" even when a sender is known.
     */
    private fun formatGroupMessagePreview(senderName: String?, body: String): String {
        if (body.isBlank()) {
            return ""
        }
        return if (!senderName.isNullOrBlank()) {
            "${senderName}：$body"
        } else {
            body
        }
    }

    /**
     * Order: media type or media keys on the message, then a string content that may hold JSON,
     * then an object content, then top-level text keys.
     */
    private fun resolveLastMessagePreview(lastMsg: JsonObject?): String {
        if (lastMsg == null) {
            return ""
        }
        val messageType = stringValue(lastMsg, "message_type", "type")
        inferMediaPreview(lastMsg, messageType)?.let { return it }

        val contentElement = lastMsg.get("content")
        if (contentElement != null && contentElement.isJsonPrimitive) {
            // A numeric primitive also converts here, so content 42 becomes "42".
            val contentText = contentElement.asString.trim()
            if (contentText.isBlank()) {
                return mediaPreviewLabel(messageType) ?: ""
            }
            // Returns null unless the text starts with "{" and parses to an object.
            val contentJson = parseContentJson(contentText)
            if (contentJson != null) {
                inferMediaPreview(contentJson, messageType)?.let { return it }
                val body = stringValue(contentJson, "text", "body", "content")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                if (body != null) {
                    return body
                }
            }
            // Example: type "text" and content "hello" (not JSON) return "hello".
            return mediaPreviewLabel(messageType) ?: contentText
        }

        if (contentElement != null && contentElement.isJsonObject) {
            val contentJson = contentElement.asJsonObject
            inferMediaPreview(contentJson, messageType)?.let { return it }
            val body = stringValue(contentJson, "text", "body", "content")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (body != null) {
                return body
            }
            return mediaPreviewLabel(messageType) ?: "[消息]"
        }

        stringValue(lastMsg, "text", "body", "content")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return mediaPreviewLabel(messageType) ?: ""
    }

    /**
     * A recognised type label beats key-presence guesses, and has() tests only that a key exists,
     * not its value.
     */
    private fun inferMediaPreview(obj: JsonObject, messageType: String?): String? {
        val type = messageType?.lowercase()?.trim().orEmpty()
        if (type.isNotEmpty()) {
            mediaPreviewLabel(type)?.let { return it }
        }
        if (obj.has("image") || obj.has("image_url") || obj.has("img")) {
            return "[图片]"
        }
        if (obj.has("video") || obj.has("video_url")) {
            return "[视频]"
        }
        if (obj.has("voice") || obj.has("voice_url") || obj.has("audio")) {
            return "[语音]"
        }
        if (obj.has("activity_id") || obj.has("activity")) {
            return "[活动]"
        }
        return null
    }

    private fun mediaPreviewLabel(messageType: String?): String? {
        // Matching ignores case and surrounding spaces; unknown or null types give null so callers
        // use their own fallback.
        val type = messageType?.lowercase()?.trim() ?: return null
        return when (type) {
            "image" -> "[图片]"
            "video" -> "[视频]"
            "voice" -> "[语音]"
            "activity", "activity_card" -> "[活动]"
            else -> null
        }
    }

    private fun resolveLastMessageObject(root: JsonObject): JsonObject? {
        // The first of these keys that exists is used, even if its value is not usable.
        val raw = root.get("msg_l")
            ?: root.get("last_message")
            ?: root.get("latest_message")
            ?: root.get("message")
            ?: return null
        if (raw.isJsonObject) {
            return raw.asJsonObject
        }
        if (raw.isJsonPrimitive && raw.asJsonPrimitive.isString) {
            val text = raw.asString.trim()
            if (text.isBlank()) {
                return null
            }
            if (text.startsWith("{")) {
                return parseContentJson(text)
            }
            // Plain text is wrapped as {"text": ...} so the later "text" lookup finds it.
            return JsonObject().apply { addProperty("text", text) }
        }
        return null
    }

    /**
     * Malformed JSON is caught and gives null, which makes callers fall back to the raw text.
     */
    private fun parseContentJson(raw: String): JsonObject? {
        if (!raw.startsWith("{")) {
            return null
        }
        return try {
            asJsonObjectOrNull(JsonParser().parse(raw))
        } catch (e: Exception) {
            null
        }
    }

    private fun formatConversationTime(raw: String?): String {
        val trimmed = raw?.trim()
        if (trimmed.isNullOrBlank()) {
            return ""
        }
        // When DateUtils returns blank, the trimmed raw value is shown instead.
        return DateUtils.formatRelativeTime(trimmed).ifBlank { trimmed }
    }

    /**
     * Accepts a bare array or an object; example: {"data":{"list":[...]}} unwraps to the inner
     * object and reads "list".
     */
    private fun extractList(data: JsonElement?): List<JsonObject> {
        if (data == null) return emptyList()
        if (data.isJsonArray) {
            return data.asJsonArray.mapNotNull { asJsonObjectOrNull(it) }
        }
        if (data.isJsonObject) {
            val root = unwrapDataObject(data.asJsonObject) ?: data.asJsonObject
            // Keys are checked in this order, and an object with none of them gives an empty list.
            val array = when {
                root.get("list")?.isJsonArray == true -> root.getAsJsonArray("list")
                root.get("groups")?.isJsonArray == true -> root.getAsJsonArray("groups")
                root.get("data")?.isJsonArray == true -> root.getAsJsonArray("data")
                else -> JsonArray()
            }
            return array.mapNotNull { asJsonObjectOrNull(it) }
        }
        return emptyList()
    }

    /**
     * Returns the inner object when "data" is an object and otherwise the given object, so it
     * never returns null.
     */
    private fun unwrapDataObject(obj: JsonObject): JsonObject? {
        val dataElement = obj.get("data")
        if (dataElement != null && dataElement.isJsonObject) {
            return dataElement.asJsonObject
        }
        if (dataElement != null && dataElement.isJsonArray) {
            // data 为数组时保留外层对象，由 extractList 读取其中的数组
            return obj
        }
        return obj
    }

    private fun asJsonObjectOrNull(element: JsonElement): JsonObject? {
        return if (element.isJsonObject) element.asJsonObject else null
    }

    /**
     * Values that are not strings, such as numbers or booleans, are skipped and the next key is
     * tried.
     */
    private fun stringValue(obj: JsonObject, vararg keys: String): String? {
        for (key in keys) {
            val el = obj.get(key) ?: continue
            if (el.isJsonPrimitive && el.asJsonPrimitive.isString) {
                return el.asString
            }
        }
        return null
    }

    private fun intValue(obj: JsonObject, vararg keys: String): Int? {
        for (key in keys) {
            val el = obj.get(key) ?: continue
            if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) {
                // A fractional number is truncated, so 3.7 becomes 3.
                return el.asInt
            }
        }
        return null
    }

    companion object {
        private const val TAG = "ConversationListVM"
        /**
         * Also used as the fallback nickname when a group has no usable name.
         */
        private const val DEFAULT_CONVERSATION_TITLE = "群聊"
    }
}
