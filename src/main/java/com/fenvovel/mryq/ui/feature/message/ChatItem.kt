/*
 * Models each chat row as one immutable variant of a sealed hierarchy, so a `when` over ChatItem
 * can be exhaustive. Incoming variants carry a sender name and an avatar given both as a resource
 * id and an optional URL. Outgoing variants carry only the avatar and a send status.
 */
package com.fenvovel.mryq.ui.feature.message

/**
 * A single rendered item in a chat conversation.
 *
 * Covers the timestamp row and the incoming (left) and outgoing (right)
 * text / image / voice / video rows, plus the incoming activity-share card.
 */
sealed class ChatItem {
    /**
     * Only text is required; kind falls back to ChatTimeKind.SystemNotice and highlightName to
     * null.
     */
    data class Time(
        val text: String,
        val kind: ChatTimeKind = ChatTimeKind.SystemNotice,
        val highlightName: String? = null
    ) : ChatItem()

    /**
     * senderBadge is nullable but has no default, so every construction must pass it, even as
     * null.
     */
    data class LeftText(
        val messageId: String,
        val leftAvatarRes: Int,
        val leftAvatarUrl: String? = null,
        val senderName: String,
        val senderBadge: String?,
        val text: String
    ) : ChatItem()

    data class LeftImage(
        val messageId: String,
        val leftAvatarRes: Int,
        val leftAvatarUrl: String? = null,
        val senderName: String,
        val imageUrl: String
    ) : ChatItem()

    data class LeftVideo(
        val messageId: String,
        val leftAvatarRes: Int,
        val leftAvatarUrl: String? = null,
        val senderName: String,
        val videoUrl: String,
        val coverUrl: String? = null
    ) : ChatItem()

    /**
     * Length is held in seconds here, while RightVoice names its length duration; voiceUrl may be
     * null.
     */
    data class LeftVoice(
        val messageId: String,
        val leftAvatarRes: Int,
        val leftAvatarUrl: String? = null,
        val senderName: String,
        val voiceUrl: String?,
        val seconds: Int,
        val hasUnreadDot: Boolean
    ) : ChatItem()

    data class LeftActivityCard(
        val messageId: String,
        val leftAvatarRes: Int,
        val leftAvatarUrl: String? = null,
        val senderName: String,
        val senderBadge: String?,
        val activityId: String,
        val title: String,
        val time: String,
        val location: String,
        val imageUrl: String?
    ) : ChatItem()

    /**
     * status defaults to MessageSendStatus.Sent, as in each Right variant, so any other state must
     * be passed explicitly.
     */
    data class RightImage(
        val messageId: String,
        val rightAvatarRes: Int,
        val rightAvatarUrl: String? = null,
        val imageUrl: String,
        val status: MessageSendStatus = MessageSendStatus.Sent
    ) : ChatItem()

    data class RightText(
        val messageId: String,
        val rightAvatarRes: Int,
        val rightAvatarUrl: String? = null,
        val text: String,
        val status: MessageSendStatus = MessageSendStatus.Sent
    ) : ChatItem()

    data class RightVideo(
        val messageId: String,
        val rightAvatarRes: Int,
        val rightAvatarUrl: String? = null,
        val videoUrl: String,
        val coverUrl: String? = null,
        val status: MessageSendStatus = MessageSendStatus.Sent
    ) : ChatItem()

    data class RightVoice(
        val messageId: String,
        val rightAvatarRes: Int,
        val rightAvatarUrl: String? = null,
        val voiceUrl: String?,
        val duration: Int,
        val status: MessageSendStatus = MessageSendStatus.Sent
    ) : ChatItem()
}
