/*
 * Maps one entry of a nearby-content response, which may describe either a group chat or an
 * activity, and derives display text, ids and entry permissions from its optional fields. Gson
 * fills the fields by their snake_case keys, and every field has a default, so an absent key
 * leaves null, or 0 for the unread count. The display helpers trim text and fall back through
 * alternate fields to fixed labels. The organizer check and the group-entry check combine server
 * flags with the locally stored user id.
 */
package com.fenvovel.mryq.api.content

import com.google.gson.annotations.SerializedName
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.normalizeActivityUserId

/**
 * Gson reads lastMessage from either the msg_l key or the last_message key.
 */
data class NearbyContentItem(
    val type: String? = null,
    @SerializedName("conversation_id") val conversationId: String? = null,
    @SerializedName("target_id") val targetId: String? = null,
    val name: String? = null,
    val avatar: String? = null,
    @SerializedName(value = "msg_l", alternate = ["last_message"]) val lastMessage: String? = null,
    @SerializedName("last_message_at") val lastMessageAt: String? = null,
    @SerializedName("unread_count") val unreadCount: Int = 0,
    val status: String? = null,
    @SerializedName("member_count") val memberCount: Int? = null,
    @SerializedName("activity_id") val activityId: String? = null,
    val title: String? = null,
    val cover: String? = null,
    val images: List<String>? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("end_time") val endTime: String? = null,
    @SerializedName("location_name") val locationName: String? = null,
    @SerializedName("location_address") val locationAddress: String? = null,
    @SerializedName("current_participants") val currentParticipants: Int? = null,
    @SerializedName("organizer_avatar") val organizerAvatar: String? = null,
    @SerializedName("organizer_name") val organizerName: String? = null,
    @SerializedName("organizer_nickname") val organizerNickname: String? = null,
    @SerializedName("organizer_verified") val organizerVerified: Boolean? = null,
    @SerializedName("is_verified") val isVerified: Boolean? = null,
    val category: String? = null,
    @SerializedName("join_hint") val joinHint: String? = null,
    @SerializedName("can_join") val canJoin: Boolean? = null,
    @SerializedName("is_registered") val isRegistered: Boolean? = null,
    @SerializedName("is_member") val isMember: Boolean? = null,
    @SerializedName("in_group") val inGroup: Boolean? = null,
    @SerializedName("is_joined") val isJoined: Boolean? = null,
    @SerializedName("organizer_id") val organizerId: String? = null,
    @SerializedName("is_organizer") val isOrganizer: Boolean? = null,
    @SerializedName("is_mine") val isMine: Boolean? = null,
    val distance: Double? = null
) {
    // Without an explicit type, an item with a target but no activity counts as a group
    fun isGroup(): Boolean = type.equals("group", ignoreCase = true) || (!targetId.isNullOrBlank() && activityId.isNullOrBlank())

    // This check and isGroup are not exclusive: type "group" with activityId "a1" makes both true,
    // so the order in which callers test them decides how the item is treated.
    fun isActivity(): Boolean = type.equals("activity", ignoreCase = true) || !activityId.isNullOrBlank()

    // Title and name are each trimmed before the blank check, so title "  " with name " Run "
    // gives "Run".
    fun getDisplayTitle(): String = (title?.trim().orEmpty().ifBlank { name?.trim().orEmpty() }).ifBlank { "附近内容" }

    // A blank name falls through to the category with a suffix appended, and only then to the
    // generic label.
    fun getDisplayGroupName(): String = name?.trim()?.takeIf { it.isNotBlank() }
        ?: category?.trim()?.takeIf { it.isNotBlank() }?.let { "${it}兴趣群" }
        ?: "附近群聊"

    // canDirectEnterGroupChat relies on this returning null for a missing or whitespace-only id.
    fun getGroupId(): String? = targetId?.trim()?.takeIf { it.isNotBlank() }

    fun getGroupMemberLabel(): String {
        // Zero or negative counts are treated as unknown, so the generic label is shown instead of
        // "0位成员".
        val count = memberCount?.takeIf { it > 0 }
        return if (count != null) "${count}位成员" else "群聊"
    }

    fun getGroupJoinHint(): String = joinHint?.trim().orEmpty().ifBlank { "报名活动或互相关注后可加入" }

    // The nickname is preferred over the name, and each is trimmed before being tested.
    fun getOrganizerDisplayName(): String = organizerNickname?.trim().orEmpty()
        .ifBlank { organizerName?.trim().orEmpty() }
        .ifBlank { "趣友" }

    // Falls back to the cover when no non-blank image is present
    fun getActivityImageUrls(): List<String> {
        // Blank entries are dropped but kept entries are not trimmed, whereas the cover is
        // trimmed.
        val imageUrls = images?.filter { it.isNotBlank() }.orEmpty()
        if (imageUrls.isNotEmpty()) return imageUrls
        val coverUrl = cover?.trim()
        return if (coverUrl.isNullOrBlank()) emptyList() else listOf(coverUrl)
    }

    fun getShowOrganizerVerifiedBadge(): Boolean = organizerVerified == true || isVerified == true

    fun isCurrentUserOrganizer(): Boolean {
        // A true server flag decides the result without reading the stored user id.
        if (isOrganizer == true || isMine == true) return true
        val currentUserId = normalizeActivityUserId(AuthStorage.getUserId())
        val organizerUserId = normalizeActivityUserId(organizerId)
        // Both ids are normalized before comparing, and a blank value on either side gives false,
        // so two missing ids never count as a match.
        return !currentUserId.isNullOrBlank() && !organizerUserId.isNullOrBlank() && currentUserId == organizerUserId
    }

    fun canDirectEnterGroupChat(): Boolean {
        // Without a usable group id no flag can grant entry.
        if (getGroupId().isNullOrBlank()) return false
        // Any single flag is enough, and null flags count as false.
        return canJoin == true ||
            isRegistered == true ||
            isMember == true ||
            inGroup == true ||
            isJoined == true ||
            isCurrentUserOrganizer()
    }
}
