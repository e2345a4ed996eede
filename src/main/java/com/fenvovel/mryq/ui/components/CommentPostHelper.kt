/*
 * Turns the response of a comment or reply post into a CommentItem and folds it into the screen's
 * comment state. parsePostedCommentItem accepts a bare id (string or number), a CommentItem, a
 * JsonElement or any object Gson can turn into a tree. JSON is unwrapped, and missing fields are
 * read under other key names. The caller's parent id and text fill any gaps, and AuthStorage
 * supplies missing user fields. If nothing usable is parsed, buildLocalCommentItem makes a
 * "local_" placeholder. buildCommentPostUiUpdate combines these into a CommentPostUiUpdate, and
 * applyCommentPostUiUpdate then pushes any reply into CommentRepliesState.
 */
package com.fenvovel.mryq.ui.components

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.CommentItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One shared Gson instance serves both toJsonTree conversion and fromJson mapping.
 */
private val commentGson = Gson()

/**
 * 解析发布评论/回复接口的返回值，尽量提取完整评论数据。
 * fallbackContent 为接口未返回正文时的兜底文案（通常为用户刚输入的正文）。
 */
fun parsePostedCommentItem(data: Any?, parentId: String?, fallbackContent: String = ""): CommentItem? {
    // Returning null here lets buildCommentPostUiUpdate fall back to a local placeholder.
    if (data == null) return null
    // A bare string is taken as the new comment's id, and the body comes from fallbackContent; for
    // example " 123 " becomes id "123".
    if (data is String) {
        val id = data.trim()
        if (id.isBlank()) return null
        return enrichPostedCommentItem(
            CommentItem(
                comment_id = id,
                content = fallbackContent,
                parent_comment_id = parentId
            )
        )
    }
    // Numbers are handled the same way, using toString, so 42 becomes "42".
    if (data is Number) {
        val id = data.toString().trim()
        if (id.isBlank()) return null
        return enrichPostedCommentItem(
            CommentItem(
                comment_id = id,
                content = fallbackContent,
                parent_comment_id = parentId
            )
        )
    }
    // Any exception thrown while mapping or converting becomes null instead of propagating.
    val item = runCatching {
        when (data) {
            is CommentItem -> data
            is JsonElement -> parseCommentItemFromJson(data)
            else -> parseCommentItemFromJson(commentGson.toJsonTree(data))
        }
    }.getOrNull() ?: return null

    return resolvePostedCommentItem(item, parentId, fallbackContent)
        ?.let { enrichPostedCommentItem(it) }
}

private fun resolvePostedCommentItem(
    item: CommentItem,
    parentId: String?,
    fallbackContent: String
): CommentItem? {
    val commentId = item.comment_id.trim()
    // A blank id or a "local_" placeholder id is rejected, so the caller builds its own
    // placeholder.
    if (commentId.isBlank() || commentId.startsWith("local_")) return null
    // A parent id present in the response wins; the caller's parentId only fills in a blank one.
    val withReply = if (
        item.parent_comment_id.isNullOrBlank() &&
        !parentId.isNullOrBlank()
    ) {
        item.copy(parent_comment_id = parentId)
    } else {
        item
    }
    if (withReply.content.isBlank() && fallbackContent.isNotBlank()) {
        return withReply.copy(content = fallbackContent)
    }
    return withReply
}

/**
 * Gson maps the object first, then each field it left blank is retried under the other key names
 * in the order listed. User fields also come from a nested "user" object, or else an "author"
 * object. For example, {"id":7,"text":"hi"} yields comment_id "7" and content "hi".
 */
private fun parseCommentItemFromJson(element: JsonElement): CommentItem {
    val unwrapped = unwrapPostedCommentJson(element)
    if (unwrapped.isJsonObject) {
        val obj = unwrapped.asJsonObject
        val item = commentGson.fromJson(obj, CommentItem::class.java)
        // If no key gives a usable id, the id becomes "" and resolvePostedCommentItem drops the
        // item.
        val commentId = item.comment_id.trim().takeIf { it.isNotBlank() && !it.startsWith("local_") }
            ?: obj.readString("comment_id", "commentId", "id", "_id")
            ?: ""
        val user = obj.get("user")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: obj.get("author")?.takeIf { it.isJsonObject }?.asJsonObject
        val content = item.content.trim().ifBlank { obj.readString("content", "text") ?: "" }
        val createdAt = item.created_at.trim()
            .ifBlank { obj.readString("created_at", "createdAt", "create_time") ?: "" }
        val userId = item.user_id?.takeIf { it.isNotBlank() }
            ?: user?.readString("user_id", "id", "uid")
        val nickname = item.nickname?.takeIf { it.isNotBlank() }
            ?: user?.readString("nickname", "user_nickname", "name")
        val userName = item.user_name?.takeIf { it.isNotBlank() }
            ?: user?.readString("user_name", "name", "nickname")
        val userAvatar = item.user_avatar?.takeIf { it.isNotBlank() }
            ?: user?.readString("user_avatar", "avatar", "avatar_url", "head_img")
        return item.copy(
            comment_id = commentId,
            content = content,
            created_at = createdAt,
            user_id = userId,
            user_name = userName,
            nickname = nickname,
            user_avatar = userAvatar
        )
    }
    // Arrays and primitives go straight to Gson; any failure is caught by the runCatching in
    // parsePostedCommentItem.
    return commentGson.fromJson(unwrapped, CommentItem::class.java)
}

/**
 * Only one level is unwrapped. A "comment" object is preferred, and "data" is used only when it
 * has no "list" key, so list-shaped payloads stay as they are.
 */
private fun unwrapPostedCommentJson(element: JsonElement): JsonElement {
    if (!element.isJsonObject) return element
    val obj = element.asJsonObject
    obj.get("comment")?.takeIf { it.isJsonObject }?.let { return it }
    obj.get("data")?.takeIf { it.isJsonObject && !it.asJsonObject.has("list") }?.let { return it }
    return element
}

/**
 * Returns the first listed key whose value is non-null and non-blank after trimming, with numbers
 * turned into text; if none qualifies, it returns null.
 */
private fun JsonObject.readString(vararg keys: String): String? {
    for (key in keys) {
        val element = get(key) ?: continue
        if (element.isJsonNull) continue
        val value = when {
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asJsonPrimitive.asNumber.toString().trim()
            else -> element.asString?.trim().orEmpty()
        }
        if (value.isNotBlank()) return value
    }
    return null
}

/** 缺失的用户信息用当前登录用户补齐 */
fun enrichPostedCommentItem(item: CommentItem): CommentItem {
    // The nickname falls back in order: the item's nickname, then its user_name, then the
    // logged-in nickname, then "我". user_name then reuses that result, so neither field is left
    // empty, while the avatar may stay null.
    val nickname = item.nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: item.user_name?.trim()?.takeIf { it.isNotBlank() }
        ?: AuthStorage.nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: "我"
    val avatar = item.user_avatar?.trim()?.takeIf { it.isNotBlank() }
        ?: AuthStorage.avatar?.trim()?.takeIf { it.isNotBlank() }
    return item.copy(
        user_id = item.user_id?.trim()?.takeIf { it.isNotBlank() } ?: AuthStorage.userId,
        user_name = item.user_name?.trim()?.takeIf { it.isNotBlank() } ?: nickname,
        nickname = nickname,
        user_avatar = avatar
    )
}

/** 是否为接口返回的评论 ID（非本地占位） */
fun isPersistedCommentId(commentId: String): Boolean =
    commentId.trim().isNotBlank() && !commentId.startsWith("local_")

/** 未从响应解析到评论数据时的本地占位 */
fun buildLocalCommentItem(content: String, parentId: String?): CommentItem {
    // The timestamp uses the default locale and carries no zone. The id takes the current
    // millisecond, which marks it as a placeholder for isPersistedCommentId.
    val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        .format(Date())
    return enrichPostedCommentItem(
        CommentItem(
            comment_id = "local_${System.currentTimeMillis()}",
            content = content,
            created_at = now,
            like_count = 0,
            is_liked = false,
            parent_comment_id = parentId
        )
    )
}

fun findRootCommentIdForParent(
    comments: List<CommentItem>,
    parentId: String,
    extraReplies: Map<String, List<CommentItem>>
): String {
    // Roots are scanned in order, and a root matches if it is the parent, holds it in its inline
    // replies, or holds it in extraReplies.
    comments.forEach { root ->
        if (root.comment_id == parentId) return root.comment_id
        if ((root.replies ?: emptyList()).any { it.comment_id == parentId }) return root.comment_id
        if ((extraReplies[root.comment_id] ?: emptyList()).any { it.comment_id == parentId }) return root.comment_id
    }
    // If no root matches, the parent id itself is used, so the reply is filed under that key.
    return parentId
}

/**
 * 评论总数 = 根评论 + 已展开/已加载的回复，
 * 与接口 total 取较大值。
 */
fun resolveCommentDisplayTotal(
    comments: List<CommentItem>,
    extraReplies: Map<String, List<CommentItem>> = emptyMap(),
    apiTotal: Int? = null
): Int {
    // With no roots loaded, the API total is used as is, or 0 when it is null.
    if (comments.isEmpty()) {
        return apiTotal ?: 0
    }
    // Each root counts 1 plus the larger of reply_count and its loaded replies. Extra replies that
    // are already inline, or that have blank ids, are not counted twice. For example, reply_count
    // 2, inline [a] and extras [a,b] give 1 extra, 2 loaded and a total of 3.
    val countedTotal = comments.sumOf { comment ->
        val replies = comment.replies ?: emptyList()
        val replyIds = replies.map { it.comment_id }.toSet()
        val extraReplyCount = (extraReplies[comment.comment_id] ?: emptyList())
            .count { it.comment_id.isNotBlank() && it.comment_id !in replyIds }
        val loadedReplyCount = replies.size + extraReplyCount
        val declaredReplyCount = comment.reply_count ?: 0
        1 + maxOf(declaredReplyCount, loadedReplyCount)
    }
    // The API total acts as a floor on the counted total.
    return maxOf(apiTotal ?: 0, countedTotal)
}

/** 将评论/回复合并进列表（去重），供发评论与回复共用，保证 UI 立即刷新 */
fun buildCommentPostUiUpdate(
    comments: List<CommentItem> = emptyList(),
    commentTotal: Int? = null,
    likedCommentIds: Map<String, Boolean> = emptyMap(),
    commentLikeCounts: Map<String, Int> = emptyMap(),
    extraReplies: Map<String, List<CommentItem>> = emptyMap(),
    responseData: Any? = null,
    content: String = "",
    parentId: String? = null,
    // Other callers' names for the parameters above; each defaults to the one it stands for.
    currentComments: List<CommentItem> = comments,
    currentCommentTotal: Int? = commentTotal,
    currentTotal: Int? = currentCommentTotal,
    currentLikedCommentIds: Map<String, Boolean> = likedCommentIds,
    currentLikedMap: Map<String, Boolean> = currentLikedCommentIds,
    currentCommentLikeCounts: Map<String, Int> = commentLikeCounts,
    currentLikeCountMap: Map<String, Int> = currentCommentLikeCounts,
    currentExtraReplies: Map<String, List<CommentItem>> = extraReplies,
    commentExtraReplies: Map<String, List<CommentItem>> = currentExtraReplies,
    existingReplies: Map<String, List<CommentItem>> = commentExtraReplies,
    response: Any? = responseData,
    postedComment: Any? = response,
    createResponse: Any? = postedComment,
    commentContent: String = content,
    submittedContent: String = commentContent,
    fallbackContent: String = submittedContent,
    parentCommentId: String? = parentId,
    replyToId: String? = parentCommentId,
    replyToCommentId: String? = replyToId,
): CommentPostUiUpdate {
    // The last alias in each chain wins, so a caller passing a later alias overrides any earlier
    // name passed at the same time.
    val comments = currentComments
    val commentTotal = currentTotal
    val likedCommentIds = currentLikedMap
    val commentLikeCounts = currentLikeCountMap
    val extraReplies = existingReplies
    val responseData = createResponse
    val content = fallbackContent
    val parentId = replyToCommentId
    // If parsing yields no usable item, a local placeholder is built from the submitted text.
    val posted = parsePostedCommentItem(responseData, parentId, fallbackContent = content)
        ?: buildLocalCommentItem(content, parentId)
    val isLocalPlaceholder = !isPersistedCommentId(posted.comment_id)
    // The posted item's like entries are merged over the existing maps, and on a key clash the
    // right-hand value wins.
    val likeState = collectCommentLikeState(listOf(posted))
    val nextLiked = likedCommentIds + likeState.first
    val nextLikeCounts = commentLikeCounts + likeState.second

    return if (parentId.isNullOrBlank()) {
        // The new top-level comment goes first, and any existing entry with the same non-blank id
        // is removed so it appears only once.
        val nextComments = listOf(posted) +
            comments.filterNot { it.comment_id.isNotBlank() && it.comment_id == posted.comment_id }
        CommentPostUiUpdate(
            comments = nextComments,
            commentTotal = resolveCommentDisplayTotal(nextComments, extraReplies, commentTotal?.plus(1)),
            likedCommentIds = nextLiked,
            commentLikeCounts = nextLikeCounts,
            needsCommentListRefresh = isLocalPlaceholder
        )
    } else {
        // For a reply, the matching root's reply_count grows by one and the reply is appended
        // under rootId in the extra replies.
        val rootId = findRootCommentIdForParent(comments, parentId, extraReplies)
        val nextComments = comments.map { root ->
            if (root.comment_id == rootId) {
                // If reply_count is null, the count starts from the inline replies' size, so 3
                // inline replies become 4.
                val nextReplyCount = (root.reply_count ?: root.replies?.size ?: 0) + 1
                root.copy(reply_count = nextReplyCount)
            } else {
                root
            }
        }
        // The entry is keyed by rootId even when no loaded root matched, because rootId then
        // equals the parent id.
        val nextReplies = extraReplies + (rootId to ((extraReplies[rootId] ?: emptyList()) + posted))
        CommentPostUiUpdate(
            comments = nextComments,
            commentTotal = resolveCommentDisplayTotal(nextComments, nextReplies, commentTotal?.plus(1)),
            likedCommentIds = nextLiked,
            commentLikeCounts = nextLikeCounts,
            appendReplyRootId = rootId,
            appendReply = posted,
            needsCommentListRefresh = isLocalPlaceholder
        )
    }
}

fun applyCommentPostUiUpdate(
    update: CommentPostUiUpdate,
    repliesState: CommentRepliesState
) {
    // Top-level posts carry no appendReplyRootId, so only replies reach repliesState.
    val rootId = update.appendReplyRootId ?: return
    val reply = update.appendReply ?: return
    repliesState.appendReply(rootId, reply)
}
