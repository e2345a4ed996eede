/*
 * Turns loosely shaped JSON responses about nearby groups and activities into
 * NearbyContentListResult pages. Both public entry points strip an optional "data" envelope and
 * take the item array from a bare array or from a "list" or "data" field. Each object is mapped to
 * a NearbyContentItem, and paging comes from total, page and page-size fields, falling back to the
 * parsed count. parseNearGroups reads every entry as a group that may nest "group" and "activity"
 * objects, while parse picks a group or activity mapping per entry. Every field read goes through
 * key-list helpers that return the first key holding the expected primitive kind, so wrong-typed
 * values count as missing.
 */
package com.fenvovel.mryq.api.content

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.fenvovel.mryq.model.ActivityItem

object NearbyContentParser {
    /**
     * Shared Gson used only by parseActivityItem to decode a whole entry into ActivityItem.
     */
    private val gson = Gson()

    /**
     * Parses a list whose entries are all treated as groups, possibly wrapping their group and
     * activity data in nested objects.
     */
    fun parseNearGroups(data: JsonElement?): NearbyContentListResult {
        // A null input gives an empty result; an object with a non-null "data" child is replaced
        // by it, so {"data":{"list":[...],"total":9}} is read from the inner object.
        val unwrapped = unwrap(data) ?: return NearbyContentListResult(emptyList())
        val listArray = when {
            unwrapped.isJsonArray -> unwrapped.asJsonArray
            unwrapped.isJsonObject -> {
                val obj = unwrapped.asJsonObject
                when {
                    // "list" wins over "data"; when neither is an array, or the unwrapped value is
                    // a primitive, the list is empty rather than an error.
                    obj.get("list") != null && obj.get("list").isJsonArray -> obj.getAsJsonArray("list")
                    obj.get("data") != null && obj.get("data").isJsonArray -> obj.getAsJsonArray("data")
                    else -> JsonArray()
                }
            }
            else -> JsonArray()
        }

        val items = mutableListOf<NearbyContentItem>()
        for (el in listArray) {
            // Non-object entries are skipped; parseNearGroupItem never returns null, so every
            // object entry is added.
            val obj = asJsonObjectOrNull(el) ?: continue
            parseNearGroupItem(obj)?.let { items.add(it) }
        }

        // Paging fields are read only from the unwrapped object, so a bare array always gets the
        // defaults below.
        val meta = if (unwrapped.isJsonObject) unwrapped.asJsonObject else JsonObject()
        val total = meta.intValue("total") ?: items.size
        val page = meta.intValue("page") ?: 1
        // With no paging fields and 7 items, total is 7, page 1 and pageSize 7, so hasMore is
        // false; an empty list still gets pageSize 1, never 0.
        val pageSize = meta.intValue("page_size", "limit", "pageSize") ?: items.size.coerceAtLeast(1)
        // Example: page 2, page_size 20, total 45 gives 40 < 45, so hasMore is true; on page 3, 60
        // < 45 is false.
        val hasMore = page * pageSize < total

        return NearbyContentListResult(
            list = items,
            total = total,
            page = page,
            pageSize = pageSize,
            hasMore = hasMore
        )
    }

    /**
     * Parses a mixed list of groups and activities with the same envelope and paging rules as
     * parseNearGroups, but each entry is routed through parseItem, which drops non-objects.
     */
    fun parse(data: JsonElement?): NearbyContentListResult {
        val unwrapped = unwrap(data) ?: return NearbyContentListResult(emptyList())
        val listArray = when {
            unwrapped.isJsonArray -> unwrapped.asJsonArray
            unwrapped.isJsonObject -> {
                val obj = unwrapped.asJsonObject
                when {
                    obj.get("list") != null && obj.get("list").isJsonArray -> obj.getAsJsonArray("list")
                    obj.get("data") != null && obj.get("data").isJsonArray -> obj.getAsJsonArray("data")
                    else -> JsonArray()
                }
            }
            else -> JsonArray()
        }

        val items = mutableListOf<NearbyContentItem>()
        for (el in listArray) {
            parseItem(el)?.let { items.add(it) }
        }

        val meta = if (unwrapped.isJsonObject) unwrapped.asJsonObject else JsonObject()
        val total = meta.intValue("total") ?: items.size
        val page = meta.intValue("page") ?: 1
        val pageSize = meta.intValue("page_size", "limit", "pageSize") ?: items.size.coerceAtLeast(1)
        val hasMore = page * pageSize < total

        return NearbyContentListResult(
            list = items,
            total = total,
            page = page,
            pageSize = pageSize,
            hasMore = hasMore
        )
    }

    /**
     * Chooses between the group and activity mappings for one entry, or returns null for a
     * non-object.
     */
    private fun parseItem(element: JsonElement): NearbyContentItem? {
        val obj = asJsonObjectOrNull(element) ?: return null
        // The type is matched case-insensitively; a non-string "type" counts as absent and falls
        // through to inference.
        val rawType = obj.stringValue("type")?.lowercase()
        return when (rawType) {
            "group" -> parseGroupItem(obj)
            "activity" -> parseActivityItem(obj)
            else -> {
                // No explicit type: infer it from the fields present
                when {
                    // Inference runs in order, so an entry whose target_id starts with "group_" is
                    // a group even if it also has activity_id; anything matching no rule also
                    // becomes a group.
                    obj.has("target_id") && obj.stringValue("target_id")?.startsWith("group_") == true ->
                        parseGroupItem(obj)
                    obj.has("activity_id") || (obj.has("title") && obj.has("start_time")) ->
                        parseActivityItem(obj)
                    else -> parseGroupItem(obj)
                }
            }
        }
    }

    /**
     * Accepts flat and nested shapes: when "group" or "activity" is missing or not an object, the
     * entry itself stands in, so all reads may hit the same object. The type is always "group".
     */
    private fun parseNearGroupItem(obj: JsonObject): NearbyContentItem {
        val group = obj["group"]?.takeIf { it.isJsonObject }?.asJsonObject ?: obj
        val activity = obj["activity"]?.takeIf { it.isJsonObject }?.asJsonObject ?: obj

        val conversationId = group.stringValue("conversation_id", "conversationId")
        // Tries group_id before target_id and id, the reverse of the order in parseGroupItem.
        val targetId = group.stringValue("group_id", "groupId", "target_id", "targetId", "id")
        val name = group.stringValue("name", "group_name", "title")
        val avatar = group.stringValue("avatar", "group_avatar", "cover")
        val memberCount = group.intValue("member_count", "memberCount", "current_participants")
        // Category falls back from the group source to the activity source.
        val category = group.stringValue("category", "interest", "tag")
            ?: activity.stringValue("category", "interest", "tag")
        val joinHint = group.stringValue("join_hint", "joinHint", "hint")
        // canJoin checks the group source and the outer entry but not the activity; isRegistered
        // checks all three in turn.
        val canJoin = group.boolValue("can_join", "canJoin") ?: obj.boolValue("can_join", "canJoin")
        val isRegistered = group.boolValue("is_registered", "isRegistered")
            ?: activity.boolValue("is_registered", "isRegistered")
            ?: obj.boolValue("is_registered", "isRegistered")
        // The flag helpers search group, then activity, then the outer entry, and the first
        // boolean found wins.
        val isMember = parseMemberFlags(group, activity, obj)
        val inGroup = parseInGroupFlags(group, activity, obj)
        val isJoined = parseJoinedFlags(group, activity, obj)
        // Distance prefers the outer entry over the nested group.
        val distance = obj.doubleValue("distance") ?: group.doubleValue("distance")
        val activityId = activity.stringValue("activity_id", "activityId")
        val activityTitle = activity.stringValue("title", "activity_title")
        val activityCover = activity.stringValue("cover")
        val activityImages = activity.stringListValue("images")
        val startTime = activity.stringValue("start_time")
        val endTime = activity.stringValue("end_time")
        val location = activity.stringValue("location_name", "location")
        val locationAddress = activity.stringValue("location_address")
        val participants = activity.intValue("current_participants", "participant_count")
        val organizerId = activity.stringValue("organizer_id", "organizerId")
        val isMine = activity.boolValue("is_organizer", "isOrganizer", "is_mine", "isMine")

        return NearbyContentItem(
            type = "group",
            conversationId = conversationId,
            targetId = targetId,
            name = name,
            avatar = avatar,
            memberCount = memberCount,
            category = category,
            joinHint = joinHint,
            canJoin = canJoin,
            isRegistered = isRegistered,
            isMember = isMember,
            inGroup = inGroup,
            isJoined = isJoined,
            activityId = activityId,
            title = activityTitle,
            cover = activityCover,
            images = activityImages,
            startTime = startTime,
            endTime = endTime,
            locationName = location,
            locationAddress = locationAddress,
            currentParticipants = participants,
            organizerId = organizerId,
            isMine = isMine,
            distance = distance
        )
    }

    /**
     * Maps a flat group entry, adding a last-message preview and an unread count that defaults to
     * 0 when missing or not a number.
     */
    private fun parseGroupItem(obj: JsonObject): NearbyContentItem {
        // "msg_l" is checked before the longer keys; the raw value may be plain text or a JSON
        // message body.
        val lastText = resolveLastMessagePreview(
            obj.stringValue("msg_l", "last_message", "lastMessage")
        )
        // The last sender's nickname is preferred over the owner's.
        val senderNickname = obj.stringValue("last_sender_nickname", "sender_nickname")
            ?: obj.stringValue("owner_nickname", "ownerNickname", "owner_name")
        // Example: sender "A" and text "hi" give "A：hi" with a full-width colon; a blank sender
        // gives "hi"; no text gives null whatever the sender.
        val displayLastMsg = formatGroupMessagePreview(senderNickname, lastText)
        return NearbyContentItem(
            type = "group",
            conversationId = obj.stringValue("conversation_id", "conversationId"),
            targetId = obj.stringValue("target_id", "targetId", "group_id", "groupId"),
            name = obj.stringValue("name", "group_name", "title"),
            avatar = obj.stringValue("avatar", "group_avatar"),
            lastMessage = displayLastMsg,
            lastMessageAt = obj.stringValue("last_message_at", "lastMessageAt", "updated_at"),
            unreadCount = obj.intValue("unread_count", "unreadCount") ?: 0,
            status = obj.stringValue("status"),
            memberCount = obj.intValue("member_count", "memberCount", "current_participants"),
            category = obj.stringValue("category", "interest", "tag"),
            joinHint = obj.stringValue("join_hint", "joinHint", "hint"),
            canJoin = obj.boolValue("can_join", "canJoin"),
            isRegistered = obj.boolValue("is_registered", "isRegistered"),
            isMember = parseMemberFlags(obj),
            inGroup = parseInGroupFlags(obj),
            isJoined = parseJoinedFlags(obj),
            organizerId = obj.stringValue("organizer_id", "organizerId"),
            isMine = obj.boolValue("is_organizer", "isOrganizer", "is_mine", "isMine"),
            activityId = obj.stringValue("activity_id", "activityId"),
            distance = obj.doubleValue("distance")
        )
    }

    /**
     * Maps an activity entry by reading typed fields from a Gson-decoded ActivityItem first and
     * falling back to raw keys when a field is null.
     */
    private fun parseActivityItem(obj: JsonObject): NearbyContentItem {
        // If Gson throws on a mismatched field, register is null and every value below comes from
        // the raw-key fallbacks.
        val register = runCatching { gson.fromJson(obj, ActivityItem::class.java) }.getOrNull()
        // r and m are 1 when either the decoded object or the raw keys report registration or
        // being the organizer.
        val r = if (register?.is_registered == true || obj.boolValue("is_registered", "isRegistered") == true) 1 else 0
        val m = if (register?.is_organizer == true || obj.boolValue("is_organizer", "isOrganizer", "is_mine", "isMine") == true) 1 else 0
        val id = register?.activity_id ?: obj.stringValue("activity_id", "id")
        // A blank or whitespace group_id from ActivityItem counts as absent, so the raw keys are
        // tried.
        val groupId = register?.group_id?.trim()?.takeIf { it.isNotEmpty() }
            ?: obj.stringValue("group_id", "groupId", "target_id", "targetId")
        // An explicit can_join wins even when false; otherwise it is true for a registrant or
        // organizer and null for everyone else.
        val canJoin = obj.boolValue("can_join", "canJoin") ?: if (r != 0 || m != 0) true else null
        // The item's isRegistered is true for organizers as well as registrants.
        val isJoinedOrMine = (r != 0) || (m != 0)
        val isMember = parseMemberFlags(obj)
        val inGroup = parseInGroupFlags(obj)
        val isJoined = parseJoinedFlags(obj)

        return NearbyContentItem(
            type = "activity",
            targetId = groupId,
            activityId = id,
            title = register?.title ?: obj.stringValue("title"),
            cover = register?.cover ?: obj.stringValue("cover"),
            images = register?.images ?: obj.stringListValue("images"),
            startTime = register?.start_time ?: obj.stringValue("start_time"),
            endTime = register?.end_time ?: obj.stringValue("end_time"),
            locationName = register?.location_name
                ?: register?.location?.name
                ?: obj.stringValue("location_name", "location"),
            locationAddress = register?.location_address ?: obj.stringValue("location_address"),
            currentParticipants = register?.current_participants
                ?: obj.intValue("current_participants", "participant_count"),
            organizerName = register?.organizer_name
                ?: register?.organizer_nickname
                ?: obj.stringValue("organizer_name", "organizer_nickname"),
            organizerNickname = register?.organizer_nickname,
            organizerAvatar = register?.organizer_avatar ?: obj.stringValue("organizer_avatar"),
            organizerVerified = obj.boolValue("organizer_verified", "organizerVerified", "is_verified", "verified"),
            isVerified = obj.boolValue("is_verified", "verified"),
            category = register?.category ?: obj.stringValue("category"),
            organizerId = register?.organizer_id ?: obj.stringValue("organizer_id", "organizerId"),
            canJoin = canJoin,
            isRegistered = isJoinedOrMine,
            isMine = register?.is_organizer
                ?: obj.boolValue("is_organizer", "isOrganizer", "is_mine", "isMine"),
            isMember = isMember,
            inGroup = inGroup,
            isJoined = isJoined,
            distance = obj.doubleValue("distance")
        )
    }

    /**
     * Returns the first boolean member flag found across the sources in the order given; later
     * sources are read only when earlier ones lack it, and null means none had one.
     */
    private fun parseMemberFlags(vararg sources: JsonObject): Boolean? {
        for (src in sources) {
            val v = src.boolValue("is_member", "isMember", "member")
            if (v != null) return v
        }
        return null
    }

    /**
     * Same first-match rule as parseMemberFlags, applied to the in-group keys.
     */
    private fun parseInGroupFlags(vararg sources: JsonObject): Boolean? {
        for (src in sources) {
            val v = src.boolValue("in_group", "inGroup", "is_in_group", "isInGroup")
            if (v != null) return v
        }
        return null
    }

    /**
     * Same first-match rule, applied to the joined keys.
     */
    private fun parseJoinedFlags(vararg sources: JsonObject): Boolean? {
        for (src in sources) {
            val v = src.boolValue("is_joined", "isJoined", "joined", "has_joined", "hasJoined")
            if (v != null) return v
        }
        return null
    }

    /**
     * Builds preview text from a last-message value, returning null for blank input.
     */
    private fun resolveLastMessagePreview(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        // Only values starting with "{" are parsed as JSON; any other text is returned trimmed.
        if (!trimmed.startsWith("{")) return trimmed
        // JSON message body: prefer its text, otherwise a placeholder for the media kind
        return runCatching {
            // Malformed JSON or a non-object makes runCatching yield null, so a broken body gives
            // no preview instead of raw text.
            val obj = JsonParser().parse(trimmed).asJsonObject
            when {
                // Example: {"text":" ok "} gives "ok"; {"image_url":"x"} gives the image
                // placeholder. Key checks come before message_type, and an unknown kind returns
                // the raw JSON string.
                !obj.stringValue("text", "body", "content")?.trim().isNullOrEmpty() ->
                    obj.stringValue("text", "body", "content")!!.trim()
                obj.has("image") || obj.has("image_url") || obj.has("img") -> "[图片]"
                obj.has("video") || obj.has("video_url") -> "[视频]"
                obj.has("voice") || obj.has("voice_url") || obj.has("audio") -> "[语音]"
                obj.has("activity_id") || obj.has("activity") -> "[活动]"
                else -> when (obj.stringValue("message_type", "type")?.lowercase()) {
                    "image" -> "[图片]"
                    "video" -> "[视频]"
                    "voice" -> "[语音]"
                    "activity", "activity_card" -> "[活动]"
                    else -> trimmed
                }
            }
        }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Prefixes trimmed content with the sender when the sender is not blank; blank content always
     * yields null.
     */
    private fun formatGroupMessagePreview(sender: String?, content: String?): String? {
        val c = content?.trim().orEmpty()
        if (c.isBlank()) return null
        val s = sender?.trim().orEmpty()
        return if (s.isNotBlank()) "$s：$c" else c
    }

    /**
     * Unwraps one level only: a "data" child holding JSON null is ignored and the outer object is
     * kept.
     */
    private fun unwrap(data: JsonElement?): JsonElement? {
        if (data == null) return null
        return if (data.isJsonObject) {
            data.asJsonObject.get("data")?.takeIf { !it.isJsonNull } ?: data
        } else {
            data
        }
    }

    private fun asJsonObjectOrNull(element: JsonElement): JsonObject? {
        return if (element.isJsonObject) element.asJsonObject else null
    }

    /**
     * Only JSON strings match, so {"target_id":123} yields null and the next key is tried.
     */
    private fun JsonObject.stringValue(vararg keys: String): String? {
        for (k in keys) {
            val v = this.get(k)
            if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isString) return v.asString
        }
        return null
    }

    private fun JsonObject.intValue(vararg keys: String): Int? {
        for (k in keys) {
            val v = this.get(k)
            if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isNumber) return v.asInt
        }
        return null
    }

    private fun JsonObject.doubleValue(vararg keys: String): Double? {
        for (k in keys) {
            val v = this.get(k)
            if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isNumber) return v.asDouble
        }
        return null
    }

    /**
     * Only JSON booleans match; strings such as "true" and numbers such as 1 are treated as
     * absent.
     */
    private fun JsonObject.boolValue(vararg keys: String): Boolean? {
        for (k in keys) {
            val v = this.get(k)
            if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isBoolean) return v.asBoolean
        }
        return null
    }

    /**
     * Non-primitive elements are skipped, numeric primitives become their string form, and blank
     * entries are dropped; an empty array gives an empty list, while a missing key or non-array
     * gives null.
     */
    private fun JsonObject.stringListValue(key: String): List<String>? {
        val el = this.get(key) ?: return null
        if (!el.isJsonArray) return null
        val out = mutableListOf<String>()
        for (item in el.asJsonArray) {
            if (item.isJsonPrimitive) {
                val s = item.asString?.trim()
                if (!s.isNullOrEmpty()) out.add(s)
            }
        }
        return out
    }
}
