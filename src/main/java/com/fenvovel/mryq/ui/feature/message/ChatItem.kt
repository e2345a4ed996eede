package com.fenvovel.mryq.ui.feature.message

/**
 * A single rendered item in a chat conversation.
 *
 * Covers the timestamp row and the incoming (left) and outgoing (right)
 * text / image / voice / video rows, plus the incoming activity-share card.
 */
sealed class ChatItem {
    /**
     * Only the timestamp row has no messageId. kind defaults to SystemNotice, and highlightName
     * stays null unless a caller sets it.
     */
    data class Time(
        val text: String,
        val kind: ChatTimeKind = ChatTimeKind.SystemNotice,
        val highlightName: String? = null
    ) : ChatItem()

    /**
     * avatarRes has no default, so every row needs a resource id even when avatarUrl is supplied.
     */
    data class LeftText(
        val messageId: String,
        val avatarRes: Int,
        val avatarUrl: String? = null,
        val name: String,
        val badge: String?,
        val text: String
    ) : ChatItem()

    data class LeftImage(
        val messageId: String,
        val avatarRes: Int,
        val avatarUrl: String? = null,
        val name: String,
        val imageUrl: String
    ) : ChatItem()

    data class LeftVideo(
        val messageId: String,
        val avatarRes: Int,
        val avatarUrl: String? = null,
        val name: String,
        val videoUrl: String,
        val videoCoverUrl: String? = null
    ) : ChatItem()

    /**
     * voiceUrl may be null, but seconds and hasUnreadDot have no defaults, so each incoming voice
     * row must state both.
     */
    data class LeftVoice(
        val messageId: String,
        val avatarRes: Int,
        val avatarUrl: String? = null,
        val name: String,
        val voiceUrl: String?,
        val seconds: Int,
        val hasUnreadDot: Boolean
    ) : ChatItem()

    /**
     * activityId is held separately from messageId. coverUrl may be null.
     */
    data class LeftActivityCard(
        val messageId: String,
        val avatarRes: Int,
        val avatarUrl: String? = null,
        val name: String,
        val badge: String?,
        val activityId: String,
        val title: String,
        val timeText: String,
        val location: String,
        val coverUrl: String?
    ) : ChatItem()

    /**
     * Outgoing rows carry no name or badge. status defaults to Sent, so any other state must be
     * passed explicitly.
     */
    data class RightImage(
        val messageId: String,
        val avatarRes: Int,
        val avatarUrl: String? = null,
        val imageUrl: String,
        val status: MessageSendStatus = MessageSendStatus.Sent
    ) : ChatItem()

    data class RightText(
        val messageId: String,
        val avatarRes: Int,
        val avatarUrl: String? = null,
        val text: String,
        val status: MessageSendStatus = MessageSendStatus.Sent
    ) : ChatItem()

    data class RightVideo(
        val messageId: String,
        val avatarRes: Int,
        val avatarUrl: String? = null,
        val videoUrl: String,
        val videoCoverUrl: String? = null,
        val status: MessageSendStatus = MessageSendStatus.Sent
    ) : ChatItem()

    data class RightVoice(
        val messageId: String,
        val avatarRes: Int,
        val avatarUrl: String? = null,
        val voiceUrl: String?,
        val seconds: Int,
        val status: MessageSendStatus = MessageSendStatus.Sent
    ) : ChatItem()
}
